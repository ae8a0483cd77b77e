package app.usb.events;

import android.hardware.usb.UsbDevice;

//设备层状态事件监听
public interface DeviceEventListener {
    //设备状态 "参数为true(已连接)，否则未连接"
    void onDeviceStateChanged(UsbDevice usbDevice,boolean opened);
    //设备拔出 (UsbAttachReceiver calls it for ACTION_USB_DEVICE_DETACHED)
    void onDeviceAttached(UsbDevice usbDevice);
    //设备插入 (UsbAttachReceiver calls it for ACTION_USB_DEVICE_ATTACHED)
    void onDeviceDetached(UsbDevice usbDevice);
}
