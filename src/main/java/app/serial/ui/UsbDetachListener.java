/*
 * Reacts to USB detach events by forgetting the device in the activity and removing its row from
 * the device list. The opened-devices collection is updated at once under its own lock. Changing
 * the adapter and closing the device are done on the UI thread through runOnUiThread. Attach and
 * state-change events are ignored.
 */
package app.serial.ui;

import android.hardware.usb.UsbDevice;

import app.serial.ui.devices.DeviceAdapter;
import app.usb.UsbSerialManager;
import app.usb.events.DeviceEventListener;

import cn.zenmerel.ch34xuartdemo.MainActivity;

/**
 * 移除USB设备
 */
public class UsbDetachListener implements DeviceEventListener {

    public final MainActivity activity;

    public UsbDetachListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceDetached(final UsbDevice device) {
        // Locks on openedDevices, as DeviceAdapter's close button does when it removes from the
        // same collection.
        synchronized (activity.openedDevices) {
            activity.openedDevices.remove(device);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceAdapter adapter = activity.deviceAdapter;
                // With no adapter, nothing is removed and the device is not closed here.
                if (adapter != null) {
                    int index = -1;
                    for (int i = 0; i < adapter.devices.size(); i++) {
                        if (adapter.devices.get(i).device.equals(device)) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        // The session is removed before the row, while devices.get(index) still
                        // returns the group used as its key.
                        adapter.deviceSessions.remove(adapter.devices.get(index));
                        adapter.devices.remove(index);
                        adapter.notifyItemRangeRemoved(index, 1);
                    }
                    UsbSerialManager.getInstance().closeDevice(device);
                }
            }
        });
    }

    @Override
    public void onDeviceAttached(UsbDevice device) {

    }

    @Override
    public void onDeviceStateChanged(UsbDevice device, boolean opened) {

    }
}
