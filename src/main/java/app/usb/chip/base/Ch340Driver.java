/*
 * Implements the ChipDriver contract for CH340 parts. Serial reads, DTR/RTS, break and line
 * settings are passed to DeviceKeys and SerialConfigurator, and per-port error counts live in the
 * inherited ChipStatusCounters. setChipEntity has to run first: it stores the ChipEntity that
 * readBytes, setBaudRate and setBreak read, and it sizes the counters. Status packets enter
 * through handleStatusPacket, which either bumps an error counter and notifies the listener or
 * reports modem-line changes, skipping values equal to the last one seen on that port. Every GPIO
 * method throws, and probeChip accepts any device.
 */
package app.usb.chip.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import app.usb.chip.ChipDriver;
import app.usb.chip.ErrorType;
import app.usb.chip.SerialConfigurator;
import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import usb.exception.UsbOperationException;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import lib.usb.control.DeviceKeys;

/**
 * CH340 芯片通用驱动类
 */
public class Ch340Driver extends ChipStatusCounters implements ChipDriver {
    /**
     * Last decoded modem-line nibble per port, keyed by port number. handleStatusPacket compares
     * against it to suppress repeat notifications, and an entry appears only after the first 0x8
     * packet for that port.
     */
    public HashMap<Integer, Byte> lastStatus = new HashMap<>();

    /**
     * Set only by setChipEntity. While it is null, readBytes throws and setBaudRate returns false.
     */
    public ChipEntity chipInfo;
    /**
     * Receives the error and line-status callbacks. While it is null, handleStatusPacket returns
     * at once, so the error counters do not move either.
     */
    public ChipEventListener listener;


    /**
     * Besides storing the entity, this sizes the inherited error counters from the entity's entry
     * count, so counting happens per entry.
     */
    @Override
    public void setChipEntity(ChipEntity info) {
        chipInfo = info;
        initCounters(info.getEntryCount());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int port, boolean enable) {
        // Dereferences chipInfo, so setChipEntity must have run; the chip type goes to DeviceKeys
        // together with the port and the enable flag.
        return DeviceKeys.setBreak(connection, device, port, enable, chipInfo.chipType);
    }



    /**
     * Like every GPIO call in this class, this always throws instead of returning an empty list.
     */
    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    /**
     * The returned buffer is backed by data itself, with position 0 and limit length. A length
     * larger than data.length makes ByteBuffer.wrap throw IndexOutOfBoundsException.
     */
    @Override
    public ByteBuffer wrapBuffer(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean value, GpioDirection direction) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int readBytes(UsbDeviceConnection connection, int port, byte[] buf, int length, int timeout) throws UsbOperationException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return DeviceKeys.readBytes(connection, chipInfo, port, buf, length, timeout);
    }


    @Override
    public void setListener(ChipEventListener listener) {
        this.listener = listener;
    }




    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    /**
     * Fixed answer; no device request is made.
     */
    @Override
    public boolean supportsSoftwareFlow() {
        return true;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int port, boolean value) {
        return DeviceKeys.setDtr(connection,device,port,value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int port, boolean value) {
        return DeviceKeys.setRts(connection,device,port,value);
    }

    /**
     * Returns -1 for a null type, -2 for any type other than OVERRUN, PARITY or FRAME, and
     * otherwise the inherited count for that port.
     */
    @Override
    public int getErrorCount(int port, ErrorType type)
    {
        if (type == null)
            return -1;

        if(type == ErrorType.OVERRUN)
            return getOverrunCount(port);

        if(type == ErrorType.PARITY )
            return getParityCount(port);

        if(type == ErrorType.FRAME)
            return getFrameErrorCount(port);

        return -2;//unknown Error type
    }
    /**
     * Reads the event code from data[1]: 0x2 is counted as overrun, 0x4 as parity, 0x44 as framing
     * and 0x8 as a modem-line report; any other code is ignored.
     */
    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int port, byte[] data, int length) {
        if (listener == null)
            return;

        // Clamping guards data[length - 1] below against a length larger than the array; packets
        // under 4 bytes are then dropped.
        length = Math.min(data.length, length);
        if (length < 4)
            return;

        int chipStatus = data[1];
        if (chipStatus == 0x2) {
            incrementOverrunError(port);

            listener.onOverrun(port);
        } else if (chipStatus == 0x4) {
            incrementParityError(port);

            listener.onParityError(port);
        } else if (chipStatus == 0x44) {//0x40 + 0x4
            incrementFrameError(port);

            listener.onFrameError(port);
        } else if (chipStatus == 0x8) {
            // The last byte is inverted and cut to its low four bits, e.g. last byte 0x05 becomes
            // ~0x05 & 0x0f = 0x0A.
            byte status = (byte) (~(data[length - 1]) & 0x0f);

            // Only changes reach the listener: an equal stored nibble returns early, and the first
            // 0x8 packet for a port always notifies.
            if (lastStatus.containsKey(port)) {
                Byte last = lastStatus.get(port);
                if (last != null && last == status)
                    return;
            }
            lastStatus.put(port, status);

            // Bit 8 is CTS, bit 2 DSR, bit 1 RI and bit 4 DCD; for 0x0A that gives CTS and DSR
            // true, RI and DCD false.
            boolean ctsValue = (status & 8) != 0;
            boolean dsrValue = (status & 2) != 0;
            boolean riValue = (status & 1) != 0;
            boolean dcdValue = (status & 4) != 0;
            listener.onLineStatusChanged(port, ctsValue, dsrValue, riValue, dcdValue);
        }
    }

    @Override
    public ChipEntity createChipEntity(UsbDevice device, ChipType type) {
        return DeviceKeys.createChipEntity(device, type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int index, int baudRate, int dataBits, int stopBits, int parityMode, boolean flowControl) {
        // Without a stored entity nothing is sent and false is returned; otherwise the result
        // comes from SerialConfigurator.
        if (chipInfo == null)
            return false;
        return SerialConfigurator.configure(connection, device, index, baudRate, dataBits, stopBits, parityMode, flowControl, chipInfo);
    }

    /**
     * No request is made; every device passes.
     */
    @Override
    public boolean probeChip(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int port) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int port, GpioLevel level) throws Exception {
        throw new Exception("Not support yet!");
    }


}
