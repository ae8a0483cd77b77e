/*
 * Stand-in for the system's USB service (shadow of UsbManager, beside Robolectric's own): it opens
 * an attached StandInChip as a connection that is open, so that the framework's own
 * UsbDeviceConnection and UsbRequest code runs down to their native calls, which the other two
 * stand-in shadows answer. A permission request is recorded and left unanswered.
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    /** The devices the app asked permission for; no user answers here, so none is granted. */
    public final List<UsbDevice> permissionRequests = new ArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        permissionRequests.add(device);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (StandInChip.of(device) == null || !hasPermission(device)) {
            return null;
        }
        StandInChip.of(device).openConnections++;
        // No device node is opened, unlike Android, where the returned connection is backed by the
        // opened node's file descriptor.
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
