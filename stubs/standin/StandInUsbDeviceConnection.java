/*
 * Stand-in for the native side of UsbDeviceConnection: control and bulk transfers, interface
 * claims, requestWait and close go to the StandInChip of the connection's device. The framework's
 * own Java code (bounds checks, request dequeueing) runs as on a phone.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection {
    @RealObject
    UsbDeviceConnection real;
    volatile boolean open = true;

    StandInChip chip() {
        return StandInChip.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected int native_control_request(int requestType, int request, int value, int index, byte[] buffer,
                                         int offset, int length, int timeout) {
        return chip().control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int native_bulk_request(int address, byte[] buffer, int offset, int length, int timeout) {
        return chip().bulkOut(address, buffer, offset, length);
    }

    @Implementation
    protected boolean native_claim_interface(int interfaceId, boolean force) {
        UsbDevice device = chip().device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getId() == interfaceId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The timeout is ignored: this blocks until a request on this connection completes or the
     * connection closes, where Android gives up after a positive timeout.
     */
    @Implementation
    protected UsbRequest native_request_wait(long timeout) {
        return chip().awaitCompletion(this);
    }

    @Implementation
    protected void native_close() {
        chip().close(this);
        ReflectionHelpers.setField(real, "mNativeContext", 0L);
    }
}
