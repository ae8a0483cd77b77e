/*
 * Forwards Android USB broadcasts to an optional DeviceEventListener: attach and detach intents,
 * plus a custom permission action that carries a boolean result. Each callback gets the UsbDevice
 * from the intent's "device" extra. Unmatched actions are ignored, and so is every event while no
 * listener is set.
 */
package usb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.usb.events.DeviceEventListener;

public class UsbAttachReceiver extends BroadcastReceiver {
    /**
     * Must be assigned before broadcasts arrive; until then every event is dropped.
     */
    public DeviceEventListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            if (listener != null) {
                listener.onDeviceAttached((UsbDevice) intent.getParcelableExtra("device"));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (listener != null) {
                listener.onDeviceDetached((UsbDevice) intent.getParcelableExtra("device"));
            }
        } else if ("cn.zenmerel.uartlib.permission".equals(action)) {
            if (listener != null) {
                // A missing "permission" extra is reported as false.
                listener.onDeviceStateChanged((UsbDevice) intent.getParcelableExtra("device"), intent.getBooleanExtra("permission", false));
            }
        }
    }
}
