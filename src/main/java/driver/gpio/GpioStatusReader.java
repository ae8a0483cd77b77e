/*
 * Reads the chip's GPIO state with two vendor control-in requests that share one 4-byte buffer,
 * and packs the results into a GpioAllStatus. It throws GpioStatusException as soon as either
 * transfer returns a negative result.
 */
package driver.gpio;

import lib.usb.control.DeviceKeys;

import android.hardware.usb.UsbDeviceConnection;

import usb.exception.GpioStatusException;

/**
 * 从USB从机读取GPIO相关的参数的工具类
 */
public class GpioStatusReader {

    public static GpioAllStatus readGpioStatus(UsbDeviceConnection connection) throws GpioStatusException {
        byte[] buffer = new byte[4];
        int result = DeviceKeys.controlIn(connection, 0xAD, 0x0000, 0x0000, buffer);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO enable status");
        }
        // The & 0xff keeps a negative byte's sign bits out of the result; e.g. bytes 0x12, 0x34
        // give 0x1234.
        short gpioenable = (short) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
        result = DeviceKeys.controlIn(connection, 0xA9, 0x0000, 0x0000, buffer);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO information");
        }
        // The second reply supplies both words: direction from bytes 0-1 and level from bytes 2-3.
        short gpiodir = (short) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
        short gpioval = (short) (((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
        return new GpioAllStatus(gpioenable, gpiodir, gpioval);
    }

}
