/*
 * Handles a tap on a device row: unless the device is already open, it opens it through the
 * UsbSerialManager singleton and then prepares the main activity's counters, serial ports, reading
 * and device info for it. It reaches that activity through a chain of casts: adapter listener, its
 * dialog's listener, then that listener's activity field. The device-list dialog is dismissed
 * after every tap, except when the adapter has no listener.
 */
package app.serial.ui.devices;

import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.View;

import app.serial.ui.ActivityCallback;
import app.serial.ui.ToastRunnable;

import app.ui.settings.DeviceListDialog;
import app.ui.settings.DeviceSelectAdapterListener;

import app.usb.UsbSerialManager;

import usb.exception.UsbOperationException;
import usb.exception.UsbConfigException;
import usb.exception.UsbProtocolException;

import cn.zenmerel.ch34xuartdemo.MainActivity;

import lib.usb.control.DeviceKeys;

public class DeviceOpenClickListener implements View.OnClickListener {

    public final DeviceListAdapter adapter;
    public final UsbDevice device;

    public DeviceOpenClickListener(DeviceListAdapter adapter, UsbDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        DeviceListAdapter.DeviceListCallback listener = adapter.listener;
        // Returning here skips the dismiss at the end, so the dialog stays open.
        if (listener == null)
            return;

        DeviceSelectAdapterListener selectListener = (DeviceSelectAdapterListener) listener;
        DeviceListDialog.DeviceSelectListener callback = selectListener.dialog.listener;
        if (callback != null) {
            MainActivity activity = ((ActivityCallback) callback).activity;
            // An already opened device only produces a toast; it is not opened a second time.
            if (UsbSerialManager.getInstance().isOpened(device)) {
                activity.runOnUiThread(new ToastRunnable(activity, "\u5f53\u524d\u8bbe\u5907\u5df2\u7ecf\u6253\u5f00"));
            } else {
                try {
                    UsbSerialManager.getInstance().open(device);
                    // The activity is told about the device before its ports are counted, set up
                    // and read.
                    activity.onDeviceOpened(device);

                    int count;
                    try {
                        count = UsbSerialManager.getInstance().getPortCount(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed port count still lets setup continue, just with no counter
                        // entries.
                        count = 0;
                    }

                    // one counter entry per serial port of the device
                    for (int i = 0; i < count; i++) {
                        // Every port starts at zero received, replacing any earlier count stored
                        // under the same key.
                        activity.receivedCounts.put(DeviceKeys.portKey(device, i), 0);
                    }
                    activity.setupSerialPorts(device);
                    activity.startReading(device);
                    activity.updateDeviceInfo(device);
                } catch (UsbOperationException e) {
                    Log.d("UARTLibLOG", e.getMessage());
                } catch (UsbConfigException e) {
                    activity.runOnUiThread(new ToastRunnable(activity, "\u6ca1\u6709\u6743\u9650\u6253\u5f00\u8be5\u8bbe\u5907"));
                    try {
                        UsbSerialManager.getInstance().requestPermission(activity, device);
                    } catch (Exception e2) {
                        Log.d("UARTLibLOG", String.valueOf(e2.getMessage()));
                    }
                } catch (UsbProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs whether opening succeeded, failed, or was skipped.
        selectListener.dialog.dismiss();
    }
}
