/*
 * Drives a CH344-family USB serial chip through the shared ChipDriver interface, mostly by passing
 * calls on to DeviceKeys, ChipGpio and SerialConfigurator together with the stored chip entity.
 * setChipEntity has to run first: it stores the entity and initialises the per-port error counters
 * inherited from ChipStatusCounters, and most GPIO and read methods throw UsbOperationException
 * while the entity is null. handleStatusPacket decodes incoming status packets, increments those
 * counters and notifies the listener given to setListener, while lastValues suppresses repeated
 * line-status reports for the same port.
 */
package app.usb.chip.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import usb.chip.ChipDetector;
import app.usb.chip.ChipDriver;
import usb.chip.ChipType;
import app.usb.chip.ErrorType;
import app.usb.chip.SerialConfigurator;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import driver.gpio.ChipGpio;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import lib.usb.control.DeviceKeys;
import usb.exception.GpioStatusException;
import usb.exception.UsbOperationException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * CH344 系列串口芯片驱动
 * CH344L 的状态包首字节须为 0
 */
public class Ch344Driver extends ChipStatusCounters implements ChipDriver {

    /**
     * Set only through setChipEntity; while it is null the guarded methods throw, and setBaudRate
     * returns false instead.
     */
    public ChipEntity chipInfo;
    /**
     * Receives decoded status events; while it is null, handleStatusPacket drops every packet
     * without touching the counters or lastValues.
     */
    public ChipEventListener listener;
    /**
     * Holds the last decoded 4-bit line status for each port index, so that a repeated identical
     * value raises no callback.
     */
    public HashMap<Integer, Byte> lastValues = new HashMap<>();

    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection conn) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // 利用芯片信息和端口数目
        int portCounts= ChipGpio.getGpioCount(conn,this.chipInfo);
        return ChipGpio.listGpios(conn,this.chipInfo,portCounts);
    }

    /**
     * Sends nothing over the connection. The result is only the chip type's GPIO flag.
     */
    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws UsbOperationException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return chipInfo.chipType.hasGpio;
    }

    @Override
    public void handleStatusPacket(UsbDeviceConnection conn, int portIndex, byte[] buffer, int length) {
        if (listener == null) return;
        int len = Math.min(buffer.length, length);
        if (len < 4) return;

        byte lineType = buffer[0];
        // The chip type is detected again from the connection for every packet rather than read
        // from the stored entity.
        ChipType type = ChipDetector.detectChip(conn, chipInfo.device);

        // CH344L/CH344Q 的状态类型在第二个字节
        if (type == ChipType.CHIP_CH344L) {
            // For CH344L, a packet whose first byte is non-zero is dropped before any counter
            // changes or any callback fires.
            if (lineType != 0) return;
            lineType = buffer[1];
        } else if (type == ChipType.CHIP_CH344Q) {
            lineType = buffer[1];
        }

        // Type 0x08 carries line state, and 0x02, 0x04 and 0x44 each increment one error counter
        // and fire the matching listener call; any other type is ignored silently.
        if (lineType == 0x08) {

            // The last usable byte is inverted and masked to its low 4 bits; for example, 0xF5
            // gives 0x0A, so bits 0x08 and 0x02 are set, the first two booleans below are true and
            // the last two are false.
            byte value = (byte) ((~buffer[len - 1]) & 0x0F);

            // 与上一次的状态不同，才回调
            if (lastValues.containsKey(portIndex)) {
                Byte oldValue = lastValues.get(portIndex);
                if (oldValue != null && oldValue == value) return;
            }

            // Stored before the callback, so the first packet for a port always reports and a
            // later identical value returns early.
            lastValues.put(portIndex, value);
            // The argument order follows bits 0x08, 0x02, 0x01, 0x04, not ascending bit order.
            listener.onLineStatusChanged(portIndex,
                    (value & 0x08) != 0,
                    (value & 0x02) != 0,
                    (value & 0x01) != 0,
                    (value & 0x04) != 0);
        } else if (lineType == 0x02) {
            incrementOverrunError(portIndex);
            listener.onOverrun(portIndex);
        } else if (lineType == 0x04) {
            incrementParityError(portIndex);
            listener.onParityError(portIndex);
        } else if (lineType == 0x44) {
            incrementFrameError(portIndex);
            listener.onFrameError(portIndex);
        }
    }

    @Override
    public boolean setBreak(UsbDeviceConnection conn, UsbDevice device, int portIndex, boolean enable) {
        // Unlike DTR and RTS, break also receives the chip type taken from the stored entity.
        return DeviceKeys.setBreak(conn,device,portIndex,enable,chipInfo.chipType);
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buffer, int size) {
        // Wraps the caller's array without copying, with position 0 and limit size, so later
        // writes to the array show through the buffer.
        return ByteBuffer.wrap(buffer, 0, size);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection conn, int portNum, boolean enable, GpioDirection direction) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Enable state and direction are applied together in one ChipGpio call.
        return ChipGpio.configureGpio(conn, chipInfo,portNum, enable,direction);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection conn) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.getGpioCount(conn, chipInfo);
    }

    @Override
    public void setListener(ChipEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean supportsSoftwareFlow() {
        // Reported as unsupported; setBaudRate accepts only a hardware-flow flag.
        return false;
    }

    @Override
    public void setChipEntity(ChipEntity chipEntity) {
        this.chipInfo = chipEntity;
        // Counters are initialised from the entity's entry count each time an entity is set.
        initCounters(chipEntity.getEntryCount());
    }

    @Override
    public boolean setDtr(UsbDeviceConnection conn, UsbDevice device, int portIndex, boolean enable) {
        return DeviceKeys.setDtr(conn,device,portIndex,enable);
    }

    @Override
    public boolean setRts(UsbDeviceConnection conn, UsbDevice device, int portIndex, boolean enable) {
        return DeviceKeys.setRts(conn,device,portIndex,enable);
    }

    @Override
    public int getErrorCount(int portIndex, ErrorType errorType) {
        // Returns -1 for a null type and -2 for a type that has no counter here; real counts come
        // from the inherited counters.
        if (errorType == null) return -1;
        if (errorType == ErrorType.OVERRUN) {
            return getOverrunCount(portIndex);
        } else if (errorType == ErrorType.PARITY) {
            return getParityCount(portIndex);
        } else if (errorType == ErrorType.FRAME) {
            return getFrameErrorCount(portIndex);
        }
        return -2;
    }

    @Override
    public ChipEntity createChipEntity(UsbDevice device, ChipType chipType) {
        return DeviceKeys.createChipEntity(device,chipType);
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection conn, UsbDevice device, int portIndex, int baudrate, int dataBit, int stopBit, int parity, boolean hardwareFlow) {
        // Returns false rather than throwing when no entity is set, unlike the GPIO and read
        // methods.
        if (chipInfo == null){
            return false;
        }
        return SerialConfigurator.configure(conn, device, portIndex, baudrate, dataBit, stopBit, parity, hardwareFlow, chipInfo);
    }

    @Override
    public boolean probeChip(UsbDeviceConnection conn, UsbDevice device) {
        // Accepts any device without any exchange with it.
        return true;
    }

    @Override
    public int readBytes(UsbDeviceConnection conn, int portIndex, byte[] buffer, int length, int timeout) throws UsbOperationException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return DeviceKeys.readBytes(conn,chipInfo,portIndex,buffer,length,timeout);
    }

    @Override
    public GpioLevel readGpio(UsbDeviceConnection conn, int portNum) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // All input levels are read at once and the pin is picked by its bit; for example, inputs
        // 0x05 with portNum 2 test bit 0x04 and give HIGH.
        int bit = ChipGpio.readGpioInputs(conn, chipInfo);
        return (bit & (short) (1 << portNum)) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection conn, int portNum, GpioLevel gpioLevel) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The boolean result comes straight from ChipGpio.
        return ChipGpio.setGpioLevel(conn, chipInfo, portNum, gpioLevel);
    }
}
