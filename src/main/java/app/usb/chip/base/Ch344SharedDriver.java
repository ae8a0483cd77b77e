/*
 * Implements the ChipDriver contract for the CH344 family. Serial traffic, DTR/RTS, break and line
 * settings go through DeviceKeys and SerialConfigurator, GPIO access goes through ChipGpio, and
 * the inherited ChipStatusCounters keep overrun, parity and framing counts per port. The
 * ChipEntity stored by setChipEntity is needed before the GPIO calls and readBytes, which throw
 * UsbOperationException without it; setBaudRate returns false instead. Each status packet is
 * decoded in handleStatusPacket after ChipDetector reports the chip type, which selects the byte
 * carrying the status code. Line changes reach the listener only when they differ from the
 * previous value for that port.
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
 * CH344 系列芯片共用驱动类
 * <p>
 * CH344/CH344L/CH344Q 共用同一套驱动代码，状态包的解析按芯片型号区分。
 */
public class Ch344SharedDriver extends ChipStatusCounters implements ChipDriver {

    /**
     * Callback target; while it is null, handleStatusPacket exits before counting anything.
     */
    public ChipEventListener listener;

    /**
     * Maps a port number to its last reported modem-line nibble. Entries come only from 0x8
     * packets and let identical reports be skipped.
     */
    public HashMap<Integer, Byte> lastStatus = new HashMap<>();

    /**
     * Filled by setChipEntity. Its device feeds chip detection in handleStatusPacket, and its chip
     * type feeds setBreak.
     */
    public ChipEntity chipInfo;

    /**
     * Two ChipGpio calls in order: read the pin count, then list that many pin statuses.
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
     * ByteBuffer.wrap shares data's array, sets position 0 and limit length, and throws
     * IndexOutOfBoundsException if length exceeds the array.
     */
    @Override
    public ByteBuffer wrapBuffer(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    /**
     * A single ChipGpio call sets both the direction and the value of pin index.
     */
    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean value, GpioDirection direction) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.configureGpio(connection, chipInfo, index, value, direction);
    }

    /**
     * Reads the count from the device through ChipGpio on every call; the value is not cached.
     */
    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.getGpioCount(connection, chipInfo);
    }

    /**
     * Passes the stored entity to DeviceKeys.readBytes together with the port, buffer, length and
     * timeout.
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
     * Nothing is written to the device. The result is the chip type's hasGpio flag.
     */
    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws UsbOperationException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return chipInfo.chipType.hasGpio;
    }

    /**
     * Constant answer; the device is not asked.
     */
    @Override
    public boolean supportsSoftwareFlow() {
        return false;
    }

    /**
     * Call this before GPIO or read calls, which throw UsbOperationException while chipInfo
     * is null. Counters are sized per serial entry.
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
     * Returns -1 for a null type, -2 for any other type than OVERRUN, PARITY or FRAME, otherwise
     * the port's inherited count.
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
     * After the chip type picks the code byte, 0x2 counts an overrun, 0x4 a parity error and 0x44
     * a framing error, and 0x8 carries modem lines; other codes are dropped silently.
     */
    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int port, byte[] data, int length) {
        if (listener == null)
            return;

        // Capping length at data.length protects the data[length - 1] read; packets shorter than 4
        // bytes are ignored.
        length = Math.min(data.length, length);
        if (length < 4)
            return;

        // By default the code sits in data[0]. The type is detected again on each packet and reads
        // chipInfo.device, so the entity must be set beforehand.
        int chipStatus = data[0];
        ChipType type = ChipDetector.detectChip(connection, chipInfo.device);
        // CH344L packets count only when data[0] is 0, with the code in data[1]: {0x00, 0x02, ...}
        // records an overrun, and {0x03, 0x02, ...} is ignored.
        if (type == ChipType.CHIP_CH344L) {
            if (chipStatus != 0x0)
                return;

            chipStatus = data[1];
        } else if (type == ChipType.CHIP_CH344Q) {
            // For CH344Q the code is data[1], whatever data[0] holds.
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
            // The last byte is complemented and masked to four bits: 0x05 becomes 0x0A.
            byte status = (byte) (~(data[length - 1]) & 0x0f);

            // An equal stored nibble ends the call, so the listener sees only changes; the first
            // 0x8 packet for a port always gets through.
            if (lastStatus.containsKey(port)) {
                Byte last = lastStatus.get(port);
                if (last != null && last == status)
                    return;
            }
            lastStatus.put(port, status);

            // Bit 8 is CTS, 2 DSR, 1 RI and 4 DCD; 0x0A yields CTS and DSR true, RI and DCD false.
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
        // Reads chipInfo.chipType with no null check, so setChipEntity must have run first.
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
        // Without an entity, false is returned and nothing is sent.
        if (chipInfo == null)
            return false;
        return SerialConfigurator.configure(connection, device, index, baudRate, dataBits, stopBits, parityMode, flowControl, chipInfo);
    }

    /**
     * No device request; any device passes.
     */
    @Override
    public boolean probeChip(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    /**
     * All inputs come back in one read, and bit port is tested: port 5 masks 0x0020. For ports 16
     * to 31 the short cast makes the mask 0, so the result is LOW.
     */
    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int port) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return (ChipGpio.readGpioInputs(connection, chipInfo) & (short) (1 << port)) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
    }

    /**
     * ChipGpio performs the write, and its boolean result is returned as is.
     */
    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int port, GpioLevel level) throws UsbOperationException, GpioStatusException {
        if (chipInfo == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return ChipGpio.setGpioLevel(connection, chipInfo, port, level);
    }
}
