/*
 * Offers a shared thread-safe map keyed by USB device, and a helper that builds a one-bit short
 * mask.
 */
package driver.gpio;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 为GPIO读取提供的支持类
 */
public class GpioBits {
    public static ConcurrentHashMap<UsbDevice, Object> deviceCache = new ConcurrentHashMap<>();

    /**
     * Example: position 3 gives 0x0008. Position 15 gives 0x8000, which is negative as a short,
     * and 16 or more is cut to 0 by the cast.
     */
    public static short bitMask(int position) {
        return (short) (1 << position);
    }
}
