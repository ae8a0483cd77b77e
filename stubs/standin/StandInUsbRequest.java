/*
 * Stand-in for the native side of UsbRequest: a queued IN request waits in the StandInChip until
 * its endpoint has data or it is cancelled; dequeue hands the bytes to the framework, which sets
 * the buffer's position to their count.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbRequest.class)
public class StandInUsbRequest {
    @RealObject
    UsbRequest real;
    int length;
    boolean cancelled;
    byte[] completed;

    StandInUsbDeviceConnection connection() {
        return Shadow.extract((UsbDeviceConnection) ReflectionHelpers.getField(real, "mConnection"));
    }

    int address() {
        return real.getEndpoint().getAddress();
    }

    @Implementation
    protected boolean native_init(UsbDeviceConnection connection, int address, int attributes,
                                  int maxPacketSize, int interval) {
        ReflectionHelpers.setField(real, "mNativeContext", 1L);
        return true;
    }

    @Implementation
    protected boolean native_queue_array(byte[] array, int length, boolean out) {
        this.length = length;
        cancelled = false;
        return connection().chip().queue(this);
    }

    @Implementation
    protected int native_dequeue_array(byte[] array, int length, boolean out) {
        int count = Math.min(length, completed.length);
        System.arraycopy(completed, 0, array, 0, count);
        return count;
    }

    @Implementation
    protected boolean native_cancel() {
        return connection().chip().cancel(this);
    }

    @Implementation
    protected void native_close() {
        ReflectionHelpers.setField(real, "mNativeContext", 0L);
    }
}
