/*
 * Identifies which chip type a USB device is and caches the answer per device. One fixed
 * vendor/product pair maps directly. Otherwise a vendor read returns version and type bytes, and
 * the reply length picks the decoding. A two-byte reply is decoded by the type byte, sometimes
 * followed by a second read whose first three bytes single out the part. Three- or five-byte
 * replies are decoded from bits of the third byte. A failed or unrecognised read yields null,
 * which is not cached, so the next call probes the device again.
 */
package usb.chip;

import lib.usb.control.DeviceKeys;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.ConcurrentHashMap;

public class ChipDetector {
    /**
     * Shared across threads and keyed by the UsbDevice instance; this class only adds entries, so
     * a device keeps its first successful result.
     */
    public static ConcurrentHashMap<UsbDevice, ChipType> chipCache = new ConcurrentHashMap<>();

    /**
     * The connection is used only on a cache miss for a device other than the fixed pair. Returns
     * null when the chip cannot be identified.
     */
    public static ChipType detectChip(UsbDeviceConnection connection, UsbDevice usbDevice) {
        // 检查缓存中是否已存在对应芯片类型
        ChipType ch341 = chipCache.get(usbDevice);
        // A cache hit returns before any USB transfer.
        if (ch341 != null)
            return ch341;
        
        // This pair is matched without any control transfer.
        if (usbDevice.getVendorId() == 0x1A86 && usbDevice.getProductId() == 0x55D6) {
            // 此VID/PID直接识别为CH9143
            ch341 = ChipType.CHIP_CH9143;
        } else {
            byte[] buffer = new byte[8];
            int status = DeviceKeys.vendorReadLength(connection, 0x5F, 0x0000, 0x0000, buffer, 200);
            // status is treated as the reply length: 1 or less, including a negative failure,
            // gives no usable answer.
            if (status <= 1) {
                ch341 = null;
            } else {
                // Masking to 0..255 lets the comparisons with constants such as 0xC1 work despite
                // Java's signed bytes.
                int chipVer = buffer[0] & 0xFF;
                int chipType = buffer[1] & 0xFF;
                int chipVer2 = buffer[2] & 0xFF;
                // A version byte below 0x40 skips all type decoding and yields CHIP_CH341 whatever
                // the reply length.
                if (chipVer >= 0x40) {
                    // For a two-byte reply the type byte alone decides; a code not listed leaves
                    // the result null.
                    if (status == 2) {
                        if (chipType == 0x00) {
                            ch341 = ChipType.CHIP_CH341;
                        } else if (chipType == 0x01) {
                            ch341 = ChipType.CHIP_CH343K;
                        } else if (chipType == 0x02) {
                            ch341 = ChipType.CHIP_CH343J;
                        } else if (chipType == 0x08) {
                            // 判断是否为CH343GP/CH9102F/CH9101UH
                            byte[] recvBuf = new byte[8];
                            // The second read supplies a three-byte fingerprint. A failed read is
                            // set to length 0 so the check below rejects it.
                            int recvLen = DeviceKeys.vendorReadLength(connection, -87, 0x0000, 0x0000, recvBuf, 200);
                            if (recvLen < 0) {
                                recvLen = 0;
                            }
                            // Fewer than three bytes, or a fingerprint matching none of the
                            // patterns, leaves null even though the type byte was 0x08.
                            if (recvLen >= 3) {
                                if ((recvBuf[0] & 0xFF) == 0xA0 && (recvBuf[1] & 0xFF) == 0xC0) {
                                    ch341 = ChipType.CHIP_CH343GP;
                                } else if ((recvBuf[0] & 0xFF) == 0xE0 && (recvBuf[1] & 0xFF) == 0xB7
                                        && (recvBuf[2] & 0xFF) == 0x40) {
                                    ch341 = ChipType.CHIP_CH9102F;
                                } else if ((recvBuf[0] & 0xFF) == 0x6C && (recvBuf[1] & 0xFF) == 0x88
                                        && (recvBuf[2] & 0xFF) == 0x0C
                                        || (recvBuf[0] & 0xFF) == 0x0C && (recvBuf[1] & 0xFF) == 0xE7
                                        && (recvBuf[2] & 0xFF) == 0x40) {
                                    // The condition above accepts either of two full three-byte
                                    // patterns, because && binds tighter than ||.
                                    ch341 = ChipType.CHIP_CH9101UH;
                                }
                            }
                        } else if (chipType == 0x09) {
                            // 判断是否为CH9102X/CH9101N
                            byte[] recvBuf = new byte[8];
                            // Same follow-up read as for type 0x08, checked against its own two
                            // patterns.
                            int recvLen = DeviceKeys.vendorReadLength(connection, -87, 0x0000, 0x0000, recvBuf, 200);
                            if (recvLen < 0) {
                                recvLen = 0;
                            }
                            if (recvLen >= 3) {
                                if ((recvBuf[0] & 0xFF) == 0xE0 && (recvBuf[1] & 0xFF) == 0x6B
                                        && (recvBuf[2] & 0xFF) == 0x48) {
                                    ch341 = ChipType.CHIP_CH9102X;
                                } else if ((recvBuf[0] & 0xFF) == 0x48 && (recvBuf[1] & 0xFF) == 0x94
                                        && (recvBuf[2] & 0xFF) == 0x0C) {
                                    ch341 = ChipType.CHIP_CH9101N;
                                }
                            }
                        } else if (chipType == 0xC1) {
                            ch341 = ChipType.CHIP_CH344Q;
                        } else if (chipType == 0xC0) {
                            ch341 = ChipType.CHIP_CH344L;
                        } else if (chipType == 0x48) {
                            ch341 = ChipType.CHIP_CH342F;
                        } else if (chipType == 0x41) {
                            ch341 = ChipType.CHIP_CH342K;
                        } else if (chipType == 0x18) {
                            ch341 = ChipType.CHIP_CH343G_AUTOBAUD;
                        } else if (chipType == 0x0A) {
                            ch341 = ChipType.CHIP_CH9101RY;
                        } else if (chipType == 0x4B) {
                            ch341 = ChipType.CHIP_CH9103M;
                        }
                    } else if (status == 3 || status == 5) {
                        // Bits 7-3 of the third byte pick the family and bits 1-0 the variant.
                        // Example: 0x29 masks to 0x28 with low bits 01, giving CHIP_CH343K.
                        int chipVariant = (chipVer2 & 0xF8);
                        
                        // The order matters: 0x40 and 0x30 are tested with status 5 first, so the
                        // later 0x30 and 0x40 branches are reached only by three-byte replies.
                        if (chipVariant == 0x40 && status == 5) {
                            ch341 = ChipType.CHIP_CH9104L;
                        } else if (chipVariant == 0x30 && status == 5) {
                            ch341 = ChipType.CHIP_CH344L;
                        } else if (chipVariant == 0x08) {
                            ch341 = null;
                        } else if (chipVariant == 0x10) {
                            if ((chipVer2 & 0x03) == 0x00)
                                ch341 = ChipType.CHIP_CH344L;
                            else
                                ch341 = ChipType.CHIP_CH344Q;
                        } else if (chipVariant == 0x18) {
                            ch341 = ChipType.CHIP_CH347T;
                        } else if (chipVariant == 0x20) {
                            if ((chipVer2 & 0x03) == 0x00)
                                ch341 = ChipType.CHIP_CH342F;
                            else if ((chipVer2 & 0x03) == 0x01)
                                ch341 = ChipType.CHIP_CH342GJ;
                            else
                                ch341 = ChipType.CHIP_CH342K;
                        } else if (chipVariant == 0x28) {
                            if ((chipVer2 & 0x03) == 0x00)
                                ch341 = ChipType.CHIP_CH343GP;
                            else if ((chipVer2 & 0x03) == 0x01)
                                ch341 = ChipType.CHIP_CH343K;
                            else if ((chipVer2 & 0x03) == 0x02)
                                ch341 = ChipType.CHIP_CH343J;
                            else
                                ch341 = ChipType.CHIP_CH343G_AUTOBAUD;
                        } else if (chipVariant == 0x30) {
                            if ((chipVer2 & 0x03) == 0x00)
                                ch341 = ChipType.CHIP_CH9101U;
                            else if ((chipVer2 & 0x03) == 0x01)
                                ch341 = ChipType.CHIP_CH9101H;
                            else
                                ch341 = ChipType.CHIP_CH9101RY;
                        } else if (chipVariant == 0x38) {
                            if ((chipVer2 & 0x03) == 0x00)
                                ch341 = ChipType.CHIP_CH9102F;
                            else if ((chipVer2 & 0x03) == 0x01)
                                ch341 = ChipType.CHIP_CH9102X;
                            else
                                ch341 = null;
                        } else if (chipVariant == 0x40) {
                            // For 0x40 and 0x48 only low bits 11 map to CHIP_CH9103M; any other
                            // value leaves null.
                            if ((chipVer2 & 0x03) == 0x03) {
                                ch341 = ChipType.CHIP_CH9103M;
                            }
                        } else if (chipVariant == 0x48) {
                            if ((chipVer2 & 0x03) == 0x03) {
                                ch341 = ChipType.CHIP_CH9103M;
                            }
                        }
                    } else {
                        // Any other reply length, such as 4, 6, 7 or 8, gives null.
                        ch341 = null;
                    }
                } else {
                    // 版本号低于0x40时默认为CH340/CH341
                    ch341 = ChipType.CHIP_CH341;
                }
            }
        }
        
        // Only identified chips are cached, so a failed probe is retried on the next call.
        if (ch341 != null) {
            chipCache.put(usbDevice, ch341);
        }
        return ch341;
    }
}
