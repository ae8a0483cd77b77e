/*
 * Provides a ChipDriver whose serial configuration, reads and modem-line control go through
 * SerialConfigurator and DeviceKeys in the same way as the CH34x drivers. setChipEntity must run
 * before setBaudRate, readBytes or setRts can succeed, and it also sizes the inherited error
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
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import usb.chip.ChipType;
import usb.exception.UsbOperationException;
import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Serial setup, reads, DTR, RTS and break are forwarded as in the CH34x drivers. Every GPIO call
 * throws a plain Exception, status packets are dropped, and error counts are always -2.
 */
public class StubChipDriver extends ChipStatusCounters implements ChipDriver {

    public ChipEventListener listener;
    public ChipEntity chipInfo;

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
        // Requires a non-null entity, because the counter table is sized from its entry count.
        initCounters(this.chipInfo.getEntryCount());
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int serialId, int baudRate, int dataBits, int stopBits,
                               int parity, boolean flowControl) {
        // Without an entity this returns false rather than throwing.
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
    public boolean supportsGpio(UsbDeviceConnection connection) throws Exception {
        // Throws a plain Exception instead of returning false, so a caller that catches only
        // UsbOperationException will not intercept it; every GPIO method below behaves the same
        // way.
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int index, boolean on) {
        return DeviceKeys.setDtr(connection, device, index, on);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int index, boolean on) {
        // This reads chipInfo.chipType and fails before setChipEntity.
        return DeviceKeys.setRts(connection, device, index, on, chipInfo.chipType);
    }

    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int index, boolean enable) {
        return DeviceKeys.setBreak(connection, device, index, enable);
    }

    @Override
    public int readBytes(UsbDeviceConnection connection, int port, byte[] buffer, int length, int timeout) throws UsbOperationException {
        // Uses the same guard as the CH34x drivers, turning a missing entity into
        // UsbOperationException.
        if (this.chipInfo == null) {
            throw new UsbOperationException("this chip information is null," + "invoker method " + "getChipInformation firstly?");
        }
        return DeviceKeys.readBytes(connection, this.chipInfo, port, buffer, length, timeout);
    }

    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int index, boolean enable, GpioDirection dir) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public GpioLevel readGpio(UsbDeviceConnection connection, int index) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int index, GpioLevel level) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public void setListener(ChipEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int index, byte[] packet, int length) {
        // Returns whether or not a listener is set, so a packet never produces a callback or a
        // counter change here.
        if (listener == null) {
            return;
        }
    }

    @Override
    public int getErrorCount(int index, ErrorType errorType) {
        // -2 is the value the CH34x drivers return for an unhandled error type; here it is
        // returned for every type, including null.
        return -2;
    }
}
