/*
 * Implements the ChipDriver contract for the CH344 family. Serial reads, DTR/RTS, break and line
 * settings are passed to DeviceKeys and SerialConfigurator, GPIO requests go to ChipGpio, and
 * per-port error counts live in the inherited ChipStatusCounters. setChipEntity must come first:
 * the GPIO calls and readBytes throw UsbOperationException without it, and setBaudRate returns
 * false. handleStatusPacket asks ChipDetector for the chip type on each packet to find the byte
 * holding the status code, then counts errors or reports modem-line changes to the listener.
 * probeChip accepts any device, and software flow control is reported as unsupported.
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
import usb.chip.ChipDetector;
import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import usb.exception.GpioStatusException;
import usb.exception.UsbOperationException;
import driver.gpio.ChipGpio;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import lib.usb.control.DeviceKeys;

/**
 * CH344 芯片通用驱动类
 * <p>
 * CH344/CH344L/CH344Q 共用同一套驱动代码，状态包的解析按芯片型号区分。
 */
public class Ch344Driver2 extends ChipStatusCounters implements ChipDriver {

    /**
     * Target of the error and line-status callbacks; while it is null, handleStatusPacket ignores
     * packets and no counter changes.
     */
    public ChipEventListener listener;

    /**
     * Per-port record of the last reported modem-line nibble, used to report only changes. It is
     * filled only by 0x8 status packets.
     */
    public HashMap<Integer, Byte> lastStatus = new HashMap<>();

    /**
     * Set by setChipEntity. handleStatusPacket reads its device, and setBreak reads its chip type.
     */
    public ChipEntity chipInfo;

    /**
     * Costs two ChipGpio calls: the pin count is read first, then a status list of that length is
     * requested.
     */
    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        int portCount = ChipGpio.getGpioCount(connection, chipInfo);
        List<GpioStatus> statuses = ChipGpio.listGpios(connection, chipInfo, portCount);
        return statuses;
    }

    /**
     * The buffer wraps data without copying, with position 0 and limit length. A length beyond
     * data.length throws IndexOutOfBoundsException.
     */
    @Override
    public ByteBuffer wrapBuffer(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    /**
     * Direction and value for pin index are set in a single ChipGpio call, and the boolean result
     * comes from ChipGpio.
     */
    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean value, GpioDirection direction) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.configureGpio(connection, chipInfo, index, value, direction);
    }

    /**
     * Returns the GPIO count, the same value getGpioPins uses to size its list.
     */
    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.getGpioCount(connection, chipInfo);
    }

    /**
     * The entity supplies the chip details that DeviceKeys.readBytes receives along with the port,
     * buffer, length and timeout.
     */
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


    /**
     * No request is sent here. The result is only the chip type's hasGpio flag.
     */
    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws UsbOperationException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return chipInfo.chipType.hasGpio;
    }

    /**
     * Fixed answer with no device request.
     */
    @Override
    public boolean supportsSoftwareFlow() {
        return false;
    }

    /**
     * Must run before any GPIO or read call, because those throw UsbOperationException
     * while chipInfo is null. Counters are sized by the entry count.
     */
    @Override
    public void setChipEntity(ChipEntity info) {
        chipInfo = info;
        initCounters(info.getEntryCount());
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
     * Returns -1 for a null type, -2 for a type outside OVERRUN, PARITY and FRAME, else the
     * inherited per-port count.
     */
    @Override
    public int getErrorCount(int port, ErrorType type) {
        if (type == null)
            return -1;

        if (type == ErrorType.OVERRUN)
            return getOverrunCount(port);

        if (type == ErrorType.PARITY)
            return getParityCount(port);

        if (type == ErrorType.FRAME)
            return getFrameErrorCount(port);

        return -2;//unknown Error type
    }

    /**
     * The code byte's position depends on the detected chip type. The codes then map the same way
     * for all types: 0x2 overrun, 0x4 parity, 0x44 framing, 0x8 modem lines; any other code is
     * ignored.
     */
    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int port, byte[] data, int length) {
        if (listener == null)
            return;

        // Clamping keeps data[length - 1] inside the array; under 4 usable bytes the packet is
        // dropped.
        length = Math.min(data.length, length);
        if (length < 4)
            return;

        // data[0] holds the code unless the type is CH344L or CH344Q. Detection runs for each
        // packet and reads chipInfo.device, so setChipEntity must already have run.
        int chipStatus = data[0];
        ChipType type = ChipDetector.detectChip(connection, chipInfo.device);
        // For CH344L, data[0] must be 0 and the code is in data[1]: {0x00, 0x04, ...} counts a
        // parity error, while {0x01, 0x04, ...} is dropped.
        if (type == ChipType.CHIP_CH344L) {
            if (chipStatus != 0x0)
                return;

            chipStatus = data[1];
        } else if (type == ChipType.CHIP_CH344Q) {
            // CH344Q reads the code from data[1] without checking data[0].
            chipStatus = data[1];
        }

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
            // Inverts the last byte and keeps four bits: last byte 0x05 gives ~0x05 & 0x0f = 0x0A.
            byte status = (byte) (~(data[length - 1]) & 0x0f);

            // An unchanged nibble returns early, so repeated identical packets produce one
            // callback; the first one for a port always notifies.
            if (lastStatus.containsKey(port)) {
                Byte last = lastStatus.get(port);
                if (last != null && last == status)
                    return;
            }
            lastStatus.put(port, status);

            // Bit 8 is CTS, 2 DSR, 1 RI and 4 DCD; 0x0A therefore reports CTS and DSR true, RI and
            // DCD false.
            boolean ctsValue = (status & 8) != 0;
            boolean dsrValue = (status & 2) != 0;
            boolean riValue = (status & 1) != 0;
            boolean dcdValue = (status & 4) != 0;
            listener.onLineStatusChanged(port, ctsValue, dsrValue, riValue, dcdValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int port, boolean enable) {
        // No null check here: chipInfo.chipType is read directly and passed to DeviceKeys with the
        // port and the enable flag.
        return DeviceKeys.setBreak(connection, device, port, enable, chipInfo.chipType);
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
        // Returns false with no request while no entity is stored; otherwise SerialConfigurator's
        // result.
        if (chipInfo == null)
            return false;
        return SerialConfigurator.configure(connection, device, index, baudRate, dataBits, stopBits, parityMode, flowControl, chipInfo);
    }

    /**
     * Accepts every device without talking to it.
     */
    @Override
    public boolean probeChip(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    /**
     * One read returns all input levels, and bit port is tested: port 3 masks 0x0008. For ports 16
     * to 31 the short cast makes the mask 0, so they read LOW.
     */
    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int port) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return (ChipGpio.readGpioInputs(connection, chipInfo) & (short) (1 << port)) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
    }

    /**
     * The level is written through ChipGpio, and its boolean result is returned unchanged.
     */
    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int port, GpioLevel level) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.setGpioLevel(connection, chipInfo, port, level);
    }
}
