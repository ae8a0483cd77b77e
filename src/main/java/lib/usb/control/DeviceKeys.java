/*
 * Static helpers the chip drivers use to talk to the device. Control transfers use vendor request
 * types with a 2000 ms default timeout and return the platform's transferred count, or a negative
 * value on failure. createChipEntity maps the device's interfaces to numbered serial entries, and
 * readBytes drains a port's receive buffer kept by UsbSerialPort. The modem helpers change one bit
 * of a byte kept in ModemFlowStore and write the byte back. portKey and driverFor supply the
 * per-port map key and the driver for a ChipType.
 */
package lib.usb.control;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.modem.ModemFlowStore;
import app.serial.UsbSerialPort;
import app.usb.UsbSerialManager;
import app.usb.chip.ChipDriver;
import app.usb.chip.base.Ch344Driver;
import app.usb.chip.base.Ch34xGpioDriver;
import app.usb.chip.base.Ch34xSerialDriver;
import app.usb.chip.base.ChipDriverImpl;
import app.usb.chip.base.StubChipDriver;
import app.usb.entity.ChipEntity;
import usb.chip.ChipType;
import usb.exception.UsbProtocolException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shared USB helpers of the chip drivers: vendor control transfers, the chip entity built from
 * the device's interfaces, reads from a port's receive buffer, the modem and break lines of the
 * multi-port chips, and the driver and the port key that belong to a chip.
 */
public class DeviceKeys {
    /**
     * Request-type bytes that combine the vendor type with the device-to-host or host-to-device
     * direction.
     */
    public static final int VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    public static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    /**
     * Default control-transfer timeout, in milliseconds.
     */
    public static final int TIMEOUT = 2000;
    // 调制解调器字节 (wValue) 与 break (wValue 1/0) 的请求; 多串口芯片的 wIndex 为串口号
    public static final int MODEM_REQUEST = 0xA4;
    public static final int BREAK_REQUEST = 0xA5;
    // Bits of the modem byte beside the soft-flow bits 0xC0 that SerialConfigurator sets.
    public static final int DTR_BIT = 0x01;
    public static final int RTS_BIT = 0x02;

    //厂商读请求，返回读到的长度或负的错误码
    public static int controlIn(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer) {
        // Asks for as many bytes as the buffer holds.
        return controlIn(connection, request, value, index, buffer, buffer.length);
    }

    public static int controlIn(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer, int length) {
        return connection.controlTransfer(VENDOR_IN, request, value, index, buffer, length, TIMEOUT);
    }

    // The same read with its own timeout; the last argument is not a length.
    public static int vendorReadLength(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer, int timeout) {
        return connection.controlTransfer(VENDOR_IN, request, value, index, buffer, buffer.length, timeout);
    }

    //厂商写请求
    public static int controlOut(UsbDeviceConnection connection, int request, int value, int index) {
        return controlOut(connection, request, value, index, TIMEOUT);
    }

    public static int controlOut(UsbDeviceConnection connection, int request, int value, int index, int timeout) {
        // There is no data stage: a null buffer with length 0 means only the request, value and
        // index reach the device.
        return connection.controlTransfer(VENDOR_OUT, request, value, index, null, 0, timeout);
    }

    /**
     * One SerialEntry per interface with a bulk IN and a bulk OUT endpoint, numbered in interface
     * order. Its interrupt IN endpoint is the one of its own interface or, failing that, of the
     * interface just before it, which is then its controlInterface. Null without any entry.
     */
    public static ChipEntity createChipEntity(UsbDevice device, ChipType chipType) {
        ArrayList<ChipEntity.SerialEntry> entries = new ArrayList<>();
        UsbInterface controlInterface = null;
        UsbEndpoint controlEndpoint = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            UsbEndpoint interrupt = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                boolean isIn = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                // If an interface lists several bulk endpoints in one direction, the last one
                // listed wins.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (isIn) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && isIn) {
                    interrupt = endpoint;
                }
            }
            // An interface without a bulk pair is not a port. Its interrupt endpoint, or null, is
            // kept for the next interface only.
            if (in == null || out == null) {
                controlInterface = interrupt == null ? null : usbInterface;
                controlEndpoint = interrupt;
                continue;
            }
            // serialId is the entry's position in the list, so ports are numbered 0, 1, 2 in
            // interface order even when control-only interfaces lie between them.
            ChipEntity.SerialEntry entry = new ChipEntity.SerialEntry(entries.size());
            entry.bulkInterface = usbInterface;
            entry.inEndpoint = in;
            entry.outEndpoint = out;
            if (interrupt != null) {
                entry.interruptEndpoint = interrupt;
            } else if (controlEndpoint != null) {
                entry.interruptEndpoint = controlEndpoint;
                entry.controlInterface = controlInterface;
            }
            // Cleared so that a control interface serves at most the one port right after it. For
            // example, with interfaces [interrupt-only A, bulk B, bulk C], B takes A's interrupt
            // endpoint and C gets none.
            controlInterface = null;
            controlEndpoint = null;
            entries.add(entry);
        }
        if (entries.isEmpty()) {
            return null;
        }
        ChipEntity chipEntity = new ChipEntity();
        chipEntity.chipType = chipType;
        chipEntity.device = device;
        chipEntity.serialEntries = entries;
        return chipEntity;
    }

    // 端点所属串口号：端点为某串口的输入或中断端点，否则 -1
    public static int findSerialIndex(ChipEntity chipEntity, UsbEndpoint endpoint) {
        for (ChipEntity.SerialEntry entry : chipEntity.serialEntries) {
            // Compares endpoint objects by identity; an OUT endpoint never matches.
            if (entry.inEndpoint == endpoint || entry.interruptEndpoint == endpoint) {
                return entry.serialId;
            }
        }
        return -1;
    }

    /**
     * Takes up to length bytes of what the port received into its buffer (UsbSerialPort fills it
     * while no ChipListener is set), waiting up to timeout ms for the first byte. Returns the count,
     * 0 when nothing came, -1 when the port has no buffer.
     */
    public static int readBytes(UsbDeviceConnection connection, ChipEntity chipEntity, int port, byte[] buffer, int length, int timeout) {
        UsbSerialPort serialPort = UsbSerialManager.getInstance().connections.get(chipEntity.device);
        ByteBuffer received = serialPort == null ? null : serialPort.buffers.get(port);
        if (received == null) {
            return -1;
        }
        // timeout is widened to long before scaling to nanoseconds; as an int, 3000 ms times
        // 1,000,000 would overflow.
        long deadline = System.nanoTime() + timeout * 1_000_000L;
        while (true) {
            serialPort.bufferLock.lock();
            try {
                // A position above zero means the buffer, kept in write mode, holds unread bytes.
                // flip makes them readable, and compact moves any leftover bytes to the front and
                // returns the buffer to write mode.
                if (received.position() > 0) {
                    received.flip();
                    // For example, with 10 bytes buffered and length 4, 4 bytes are copied and 6
                    // remain for the next call.
                    int count = Math.min(length, received.remaining());
                    received.get(buffer, 0, count);
                    received.compact();
                    return count;
                }
            } finally {
                serialPort.bufferLock.unlock();
            }
            // The buffer is always checked at least once, so a timeout of 0 still returns bytes
            // that are already there.
            if (System.nanoTime() >= deadline) {
                return 0;
            }
            try {
                // Polls every 5 ms without holding the lock, so the writer can add bytes in the
                // meantime.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and reports nothing
                // read.
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    //写串口的调制解调器字节
    public static int writeModemState(UsbDeviceConnection connection, int serialId, byte state) {
        // Masks the byte to 0-255, so a state with the top bit set, e.g. 0xC3 stored as -61, goes
        // out as 195.
        return controlOut(connection, MODEM_REQUEST, state & 0xFF, serialId);
    }

    public static boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled) {
        return setModemBit(connection, device, serialId, DTR_BIT, enabled);
    }

    public static boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled) {
        return setModemBit(connection, device, serialId, RTS_BIT, enabled);
    }

    public static boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled, ChipType chipType) {
        // Gives the same result as the four-argument form; the chip type doesn't change it.
        return setRts(connection, device, serialId, enabled);
    }

    // The stored byte changes only after the chip took the new one.
    private static boolean setModemBit(UsbDeviceConnection connection, UsbDevice device, int serialId, int bit, boolean enabled) {
        try {
            byte current = ModemFlowStore.getInstance().getByte(device, serialId);
            // Only the chosen bit changes, e.g. current 0xC1 with RTS enabled gives 0xC3, and
            // disabling DTR after that gives 0xC2.
            byte state = (byte) (enabled ? current | bit : current & ~bit);
            // Only a negative result counts as failure; this request has no data stage, so a
            // return of 0 is success.
            if (writeModemState(connection, serialId, state) < 0) {
                return false;
            }
            ModemFlowStore.getInstance().setByte(device, serialId, state);
            return true;
        } catch (UsbProtocolException e) {
            e.printStackTrace();
            return false;
        }
    }

    //串口 break 控制
    public static boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled) {
        // Any non-negative transfer result counts as success.
        return controlOut(connection, BREAK_REQUEST, enabled ? 1 : 0, serialId) >= 0;
    }

    public static boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled, ChipType chipType) {
        return setBreak(connection, device, serialId, enabled);
    }

    // receivedCounts 的键: 一个设备的一个串口
    public static String portKey(UsbDevice device, int port) {
        // The device name plus "#" and the port index, so each port of each device gets its own
        // key.
        return device.getDeviceName() + "#" + port;
    }

    //芯片对应的驱动
    public static ChipDriver driverFor(ChipType chipType) {
        // Each call builds a new driver instance, and ChipTypes not listed fall through to
        // Ch34xSerialDriver. A null chipType throws NullPointerException at the switch.
        switch (chipType) {
            case CHIP_CH341:
                return new ChipDriverImpl();
            case CHIP_CH344L:
            case CHIP_CH344Q:
                return new Ch344Driver();
            case CHIP_CH9104L:
                return new Ch34xGpioDriver();
            case CHIP_CH9143:
                return new StubChipDriver();
            default:
                return new Ch34xSerialDriver();
        }
    }
}
