/*
 * Stand-in for the system's USB service (shadow of UsbManager, beside Robolectric's own): it opens
 * an attached StandInChip as a connection that is open, so that the framework's own
 * UsbDeviceConnection and UsbRequest code runs down to their native calls, which the other two
 * stand-in shadows answer.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (StandInChip.of(device) == null || !hasPermission(device)) {
            return null;
        }
        UsbDeviceConnection connection = new UsbDeviceConnection(device);
        ReflectionHelpers.setField(connection, "mContext", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(connection, "mNativeContext", 1L);
        return connection;
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        StandInChip.detachAll();
    }
}
