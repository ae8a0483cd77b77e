package app.usb.events;

import android.hardware.usb.UsbDevice;

//设备层状态事件监听
public interface DeviceEventListener {
    //设备状态 "参数为true(已连接)，否则未连接"
    void onDeviceStateChanged(UsbDevice usbDevice,boolean opened);
    //设备插入
    void onDeviceAttached(UsbDevice usbDevice);
    //设备拔出
    void onDeviceDetached(UsbDevice usbDevice);
}
