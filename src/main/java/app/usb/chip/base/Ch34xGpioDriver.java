/*
 * Implements the chip driver contract for a CH34x-family serial chip. Serial setup, line control
 * and reads go to SerialConfigurator and DeviceKeys, while GPIO is handled here through vendor
 * control transfers. Most operations need setChipEntity to have run first because they read
 * chipInfo, and several throw UsbOperationException while it is still null. GPIO pins use a flat
 * index split into groups of six: the group becomes the port argument of each control transfer and
 * the remainder selects the bit. Status packets are turned into listener callbacks, with
 * modem-line changes filtered per port through lastStatusByPort and error events also tallied in
 * the inherited counters.
 */
package app.usb.chip.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.usb.chip.ChipDriver;
import app.usb.chip.ErrorType;
import app.usb.chip.SerialConfigurator;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import driver.gpio.ChipGpio;
import driver.gpio.GpioBits;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import usb.chip.ChipDetector;
import usb.chip.ChipType;
import usb.exception.GpioStatusException;
import usb.exception.UsbOperationException;
import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The per-port error counters come from ChipStatusCounters and are sized in setChipEntity.
 */
public class Ch34xGpioDriver extends ChipStatusCounters implements ChipDriver {
    public ChipEventListener listener;
    public ChipEntity chipInfo;
    /**
     * Holds the last decoded modem-status nibble for each port index so repeated line-status
     * callbacks are suppressed; entries are never removed, so the first packet seen for a port
     * always notifies.
     */
    public HashMap<Integer, Byte> lastStatusByPort = new HashMap<>();

    @Override
    public boolean supportsSoftwareFlow() {
        return false;
    }

    @Override
    public boolean probeChip(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    @Override
    public ChipEntity createChipEntity(UsbDevice device, ChipType chipType) {
        return DeviceKeys.createChipEntity(device, chipType);
    }

    @Override
    public void setChipEntity(ChipEntity chipEntity) {
        this.chipInfo = chipEntity;
        // The counter storage is sized from the entity's entry count, so chipEntity must be
        // non-null and the counters are only usable after this call.
        initCounters(this.chipInfo.getEntryCount());
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int serialId, int baudRate, int dataBits, int stopBits,
                               int parity, boolean flowControl) {
        if (this.chipInfo == null) {
            return false;
        }
        return SerialConfigurator.configure(connection, device, serialId, baudRate, dataBits, stopBits, parity, flowControl, this.chipInfo);
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buffer, int length) {
        // Wraps the caller's array with position 0 and limit length; a length larger than the
        // array makes ByteBuffer.wrap throw.
        return ByteBuffer.wrap(buffer, 0, length);
    }

    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws UsbOperationException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return chipInfo.chipType.hasGpio;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int index, boolean on) {
        return DeviceKeys.setDtr(connection, device, index, on);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int index, boolean on) {
        // Reads chipInfo.chipType without a null check, so setChipEntity must already have run.
        return DeviceKeys.setRts(connection, device, index, on, chipInfo.chipType);
    }

    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int index, boolean enable) {
        return DeviceKeys.setBreak(connection, device, index, enable);
    }

    @Override
    public int readBytes(UsbDeviceConnection connection, int port, byte[] buffer, int length, int timeout) throws UsbOperationException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return DeviceKeys.readBytes(connection, this.chipInfo, port, buffer, length, timeout);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return ChipGpio.getGpioCount(connection, chipInfo);
    }

    @Override
    public void setListener(ChipEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int index, byte[] packet, int length) {
        if (listener == null) {
            return;
        }
        // Only bytes that were both received and present in the array are counted, and packets
        // shorter than four such bytes are ignored.
        int dataLength = Math.min(packet.length, length);
        if (dataLength < 4) return;

        // The event code is taken from the second byte; codes other than the four cases below fall
        // through the switch with no callback and no counter change.
        byte statusCode = packet[1];
        switch (statusCode) {
            case 0x8:
                // The last byte carries the modem lines inverted in its low four bits; for example
                // a last byte of 0x05 gives ~0x05 & 0xF = 0xA, so CTS and DSR are set and RI and
                // DCD are clear.
                byte status = (byte) (~packet[dataLength - 1] & 0xF);
                // An unchanged status for this port returns early, so listeners only hear about
                // transitions.
                if (lastStatusByPort.containsKey(index)) {
                    Byte prior = lastStatusByPort.get(index);
                    if (prior != null && prior == status) {
                        return;
                    }
                }
                lastStatusByPort.put(index, status);
                boolean cts = (status & 0x8) != 0;
                boolean dsr = (status & 0x2) != 0;
                boolean ri = (status & 0x1) != 0;
                boolean dcd = (status & 0x4) != 0;
                listener.onLineStatusChanged(index, cts, dsr, ri, dcd);
                break;
            case 0x2:
                // Each error code increments its per-port counter before the listener call, so
                // getErrorCount already includes the event while the callback runs.
                incrementOverrunError(index);
                listener.onOverrun(index);
                break;
            case 0x4:
                incrementParityError(index);
                listener.onParityError(index);
                break;
            case 0x44:
                incrementFrameError(index);
                listener.onFrameError(index);
                break;
        }
    }

    @Override
    public int getErrorCount(int index, ErrorType errorType) {
        // A null type yields -1 and a type outside the three handled ones yields -2, keeping both
        // sentinels apart from real counts.
        if (errorType == null) return -1;
        if (errorType == ErrorType.OVERRUN) {
            return getOverrunCount(index);
        } else if (errorType == ErrorType.PARITY) {
            return getParityCount(index);
        } else if (errorType == ErrorType.FRAME) {
            return getFrameErrorCount(index);
        }
        return -2;
    }

    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        int gpioCount = ChipGpio.getGpioCount(connection, chipInfo);
        // Only chip types with hasGpio get GPIO. A failed detection or an unsupported type
        // throws before any GPIO request is sent.
        ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
        if (chipType == null) {
            throw new GpioStatusException("failed to obtain chip detailed type");
        }
        if (!chipType.hasGpio) {
            throw new GpioStatusException("the library doesn't support gpio of the chip");
        }
        /* port -> gpio */
        List<GpioStatus> status = new ArrayList<>();
        // One four-byte buffer is shared by every transfer, so each needed byte is copied out
        // before the next request overwrites it.
        byte[] temporaries = new byte[4];
        // Walks four groups of six pins, giving 24 entries numbered bit + group * 6; group 2, bit
        // 3 becomes pin 15.
        for (int g = 0; g < 4; g++) {

            // Request 0xAD for group g returns enable bits in byte 1; a negative result aborts the
            // whole listing with an exception.
            int result = DeviceKeys.controlIn(connection, 0xAD, g, 0, temporaries);
            if (result < 0) {
                throw new GpioStatusException("failed to obtain chip GPIO enable status");
            }
            byte enable2 = temporaries[1];

            // Request 0xA9 for the same group returns direction bits in byte 1 and pin levels in
            // byte 3.
            result = DeviceKeys.controlIn(connection, 0xA9, g, 0, temporaries);
            if (result < 0) {
                throw new GpioStatusException("failed to obtain chip GPIO information");
            }

            byte out2 = temporaries[1];
            byte out4 = temporaries[3];

            for (int bit = 0; bit < 6; ++bit) {
                // A set bit means enabled, output and high respectively; the level is taken from
                // byte 3 whatever the pin's direction.
                boolean enable = (GpioBits.bitMask(bit) & enable2) != 0;
                GpioDirection dir = (GpioBits.bitMask(bit) & out2) != 0 ? GpioDirection.OUT : GpioDirection.IN;
                //获取输入输出后更新
                GpioLevel level = (GpioBits.bitMask(bit) & out4) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
                status.add(new GpioStatus(bit + g * 6, enable, dir, level));
            }
        }
        return status;
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean enable, GpioDirection direction) throws GpioStatusException {
        // Splits the flat index into group and bit, e.g. index 14 gives group 2, bit 2, matching
        // the numbering used by getGpioPins.
        int portIndex = index / 6;   //0x00-0x03
        int bit = index % 6;
        byte[] temporaries = new byte[4];
        // The current 0xAD reply is read first so the write below changes only this pin's bits and
        // carries the other bytes back as read.
        int result = DeviceKeys.controlIn(connection, 0xAD, portIndex, 0, temporaries);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO enable status");
        }

        byte enable1 = temporaries[0];
        byte enable2 = temporaries[1];
        byte enable3 = temporaries[2];
        byte enable4 = temporaries[3];

        // Sets or clears this pin's bit in byte 1 for enable and in byte 3 for direction, leaving
        // the other pins' bits untouched.
        byte enables = enable ? (byte) (enable2 | GpioBits.bitMask(bit)) : (byte) (enable2 & ~GpioBits.bitMask(bit));
        byte outs = (direction == GpioDirection.OUT) ? (byte) (enable4 | GpioBits.bitMask(bit)) : (byte) (enable4 & ~GpioBits.bitMask(bit));

        // wValue: port index with the first status byte, third status byte in the high byte
        int content = enable1 & 0xff;
        // The group goes into the upper nibble of the low byte; group 2 with a first byte of 0x01
        // gives 0x21.
        content |= (portIndex & 0xff) << 4;

        // wIndex: enable bits in the low byte, direction bits in the high byte
        int wValue = content & 0xff;
        // With an enable byte E and a direction byte O the result is wIndex = O * 256 + E, so 0x04
        // and 0x04 give 0x0404.
        int wIndex = enables & 0xff;
        wValue |= (enable3 & 0xff) << 8;
        wIndex |= (outs & 0xff) << 8;

        // Request 0xAA writes the combined state; only a negative transfer result counts as
        // failure, and it returns false rather than throwing.
        result = DeviceKeys.controlOut(connection, 0xAA, wValue, wIndex, DeviceKeys.TIMEOUT);
        return result >= 0;
    }

    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int index) throws GpioStatusException {
        // Uses the same group and bit split as setGpio and checks only byte 3 of the 0xA9 reply,
        // regardless of the pin's direction or enable state.
        int g = index / 6;
        int bit = index % 6;

        byte[] temporaries = new byte[4];
        int result = DeviceKeys.controlIn(connection, 0xA9, g, 0, temporaries);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO information");
        }
        byte data4 = temporaries[3];

        //获取输入输出后更新
        return (data4 & GpioBits.bitMask(bit)) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int index, GpioLevel level) throws GpioStatusException {
        int g = index / 6;
        int bit = index % 6;

        byte[] temporaries = new byte[4];
        // Enable and direction are read back before writing so that a disabled or input pin is
        // rejected with an exception instead of a false return.
        int result = DeviceKeys.controlIn(connection, 0xAD, g, 0, temporaries);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO enable status");
        }

        // Copied now because the next request reuses the same buffer.
        byte enable2 = temporaries[1];

        result = DeviceKeys.controlIn(connection, 0xA9, g, 0, temporaries);
        if (result < 0) {
            throw new GpioStatusException("failed to obtain chip GPIO information");
        }

        byte data2 = temporaries[1];

        boolean enabled = (GpioBits.bitMask(bit) & enable2) != 0;//获取使能状态后更新
        GpioDirection dir = (GpioBits.bitMask(bit) & data2) != 0 ? GpioDirection.OUT : GpioDirection.IN;

        if (!enabled) {
            throw new GpioStatusException("this gpio isn't enabled");
        }
        if (dir != GpioDirection.OUT) {
            throw new GpioStatusException("this gpio's dir isn't out");
        }

        // This method builds the pin mask directly as 1 << bit instead of going through GpioBits.
        byte value = (byte) (1 << bit);
        // The group sits in the upper nibble of wValue; group 2 gives 0x20.
        int temporary = (g & 0xff) << 4;

        // wIndex: mask of the pin in the low byte, new level in the high byte
        int wValue = temporary & 0xff;
        int wIndex = value & 0xff;
        // The high byte repeats the mask for HIGH and is zero for LOW; for group 2, bit 2 that
        // gives wIndex 0x0404 or 0x0004 with wValue 0x20.
        wIndex |= (((level == GpioLevel.HIGH) ? value : (byte) (0 << bit)) & 0xff) << 8;

        // Request 0xAB applies the level; a negative result returns false rather than throwing.
        result = DeviceKeys.controlOut(connection, 0xAB, wValue, wIndex, DeviceKeys.TIMEOUT);
        return result >= 0;
    }

}
