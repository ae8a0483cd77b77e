/*
 * Holds the main activity as a device-selection listener; it declares no callback methods of its
 * own.
 */
package app.serial.ui;

import app.ui.settings.DeviceListDialog;

import cn.zenmerel.ch34xuartdemo.MainActivity;

/**
 * 设备选择回调
 */
public class ActivityCallback implements DeviceListDialog.DeviceSelectListener {

    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }


}
