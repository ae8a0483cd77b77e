/*
 * Groups one USB device with a display name and the list of its ports; the list is kept by
 * reference, not copied.
 */
package usb.model;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public class DeviceGroup {

    public UsbDevice device;
    public String name;
    public ArrayList<DevicePort> ports;

    public DeviceGroup(UsbDevice device, String name, ArrayList<DevicePort> ports) {
        this.device = device;
        this.name = name;
        this.ports = ports;
    }
}
