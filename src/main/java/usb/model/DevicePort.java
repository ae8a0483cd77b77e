/*
 * Identifies one serial port by its USB device and the port's index on that device.
 */
package usb.model;

import android.hardware.usb.UsbDevice;

public class DevicePort {

    public UsbDevice device;
    public int portIndex;

    public DevicePort(UsbDevice device, int portIndex) {
        this.device = device;
        this.portIndex = portIndex;
    }

}
