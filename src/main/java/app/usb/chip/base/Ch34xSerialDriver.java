/*
 * Implements the chip driver contract for CH34x-family serial chips, passing serial setup, line
 * control and reads to SerialConfigurator and DeviceKeys and all GPIO work to ChipGpio. Nearly
 * every call depends on chipInfo being set through setChipEntity; most throw UsbOperationException
 * when it is missing, while setBaudRate returns false. Status packets become listener callbacks,
 * with the position of the event byte chosen by the detected chip type, modem-line changes
 * filtered per port through lastStatusByPort, and error events also tallied in the inherited
 * counters.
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
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import usb.chip.ChipDetector;
import usb.chip.ChipType;
import usb.exception.GpioStatusException;
import usb.exception.UsbOperationException;
import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * CH34x系列串口扩展芯片基础驱动类
 */
public class Ch34xSerialDriver extends ChipStatusCounters implements ChipDriver {
    public ChipEventListener listener;
    public ChipEntity chipInfo;
    /**
     * Holds the last modem-status nibble seen for each port; a repeated value suppresses the
     * line-status callback, and the first packet for a port always notifies.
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
        // The counters are sized by the entity's entry count, so the entity passed in must be
        // non-null.
        initCounters(this.chipInfo.getEntryCount());
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int serialId, int baudRate, int dataBits,
                               int stopBits, int parity, boolean flowControl) {
        // Unlike the other chipInfo guards in this class, a missing entity here returns false
        // instead of throwing.
        if (this.chipInfo == null) {
            return false;
        }
        return SerialConfigurator.configure(connection, device, serialId, baudRate, dataBits, stopBits, parity, flowControl, this.chipInfo);
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buffer, int length) {
        // The buffer is a view over the caller's array with limit length; a length above the array
        // size makes wrap throw.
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
        // Has no null guard, so chipInfo must already be set before this call.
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
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        // The count is read first and handed to listGpios, which lists that many pins.
        int gpioCount = ChipGpio.getGpioCount(connection, chipInfo);
        return ChipGpio.listGpios(connection, this.chipInfo, gpioCount);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean enable, GpioDirection direction) throws UsbOperationException, GpioStatusException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return ChipGpio.configureGpio(connection, this.chipInfo, index, enable, direction);
    }

    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int index) throws UsbOperationException, GpioStatusException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        // The input levels come back packed into one short, and the flat index selects a bit
        // directly, e.g. index 3 tests 0x0008; the mask is cut to 16 bits, so this covers indexes
        // 0 to 15.
        short gpioStatus = ChipGpio.readGpioInputs(connection, chipInfo);
        return ((gpioStatus & ((short) (1 << index))) != 0) ? GpioLevel.HIGH : GpioLevel.LOW;
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int index, GpioLevel level) throws UsbOperationException, GpioStatusException {
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return ChipGpio.setGpioLevel(connection, this.chipInfo, index, level);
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
        int dataLength = Math.min(packet.length, length);
        // The length is clamped to the array size, and packets with fewer than four usable bytes
        // are dropped.
        if (dataLength < 4) return;

        // By default the event code is the first byte; the chip type, which is detected again for
        // every packet, can move it to the second.
        byte statusCode = packet[0];
        ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);

        // For CH344L a packet counts only when its first byte is zero, and the code then comes
        // from byte 1; CH344Q always uses byte 1.
        if (chipType != null && chipType.equals(ChipType.CHIP_CH344L)) {
            if (statusCode != 0x0) {
                return;
            }
            statusCode = packet[1];
        } else if (chipType != null && chipType.equals(ChipType.CHIP_CH344Q)) {
            statusCode = packet[1];
        }

        switch (statusCode) {
            case 0x8:
                // The modem lines are the inverted low nibble of the last byte: a last byte of
                // 0x05 gives 0xA, so CTS and DSR are set and RI and DCD are clear.
                byte status = (byte) (~packet[dataLength - 1] & 0xF);
                // Returns early when the nibble matches the one already stored for this port.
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
                // The counter is updated before the listener call, so getErrorCount already
                // reflects the event inside the callback.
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
        // Returns -1 for a null type and -2 for a type that none of the three branches handles.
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


}
