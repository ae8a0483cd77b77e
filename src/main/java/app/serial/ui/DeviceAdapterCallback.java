/*
 * Carries the main activity for DeviceAdapter, which reaches openedDevices through it when a
 * device is closed.
 */
package app.serial.ui;

import app.serial.ui.devices.DeviceAdapter;

import cn.zenmerel.ch34xuartdemo.MainActivity;

/**
 * 设备列表适配器回调
 */
public class DeviceAdapterCallback implements DeviceAdapter.Listener {

    public MainActivity activity;

}
