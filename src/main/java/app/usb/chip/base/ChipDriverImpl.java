/*
 * Base driver that turns each call into vendor control transfers through DeviceKeys and takes its
 * line error counting from ChipStatusCounters. setChipEntity has to run first, because readBytes
 * and setControlBits read the entity it stores and it sizes the per-port counters. The DTR and RTS
 * control word is cached per device in IntModemStore. setDtr, setRts and setBaudRate change single
 * bits and write the whole word back. Status packets update counters and call the listener, line
 * settings accept only port 0, and GPIO calls always throw.
 */
package app.usb.chip.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.usb.chip.ChipDriver;
import app.usb.chip.ErrorType;
import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import usb.exception.UsbOperationException;
import usb.exception.UsbProtocolException;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import app.modem.IntModemStore;

import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

//串口芯片驱动基类实现
public class ChipDriverImpl extends ChipStatusCounters implements ChipDriver {
    //获取或构建对应串口模型
    @Override
    public ChipEntity createChipEntity(UsbDevice device, ChipType chipType) {
        return DeviceKeys.createChipEntity(device, chipType);
    }
    //串口芯片监听器
    public ChipEventListener listener = null;
    //上次串口线路状态，判断状态是否相同
    public byte lastLineStatus = 0; //上次线路状态
    //设备
    public UsbDevice device = null;
    //串口模型
    public ChipEntity chipEntity;

    /**
     * Also resets every port's error counts to zero, because initCounters replaces each counter
     * for ports 0 to getEntryCount() - 1. An entity with no entries leaves the counters as they
     * were.
     */
    @Override
    public void setChipEntity(ChipEntity chipEntity) {
        this.chipEntity = chipEntity;
        //赋值设备
        this.device = chipEntity.device;
        //串口列表初始化
        initCounters(chipEntity.getEntryCount());
    }

    @Override
    public boolean supportsSoftwareFlow() {
        return false;
    }

    //读写控制位，setMask为置位，clearMask为清除
    public final int setControlBits(UsbDeviceConnection conn, int setMask, int clearMask) {
        // Returns the negative transfer result on failure and 0 on success. The word starts from
        // IntModemStore slot 0 for this device, or from 0 if the lookup throws.
        int result = -1;

        int control = 0;
        try {
            control = IntModemStore.getInstance().getValue(chipEntity.device, 0);
        } catch (UsbProtocolException e) {
            control = 0;
        }
        // Mask bit 4 maps to 0x40 and bit 2 to 0x20. Clears run after sets, so a bit present in
        // both masks ends up cleared.
        if (((setMask & 4) == 4))
            control |= 64;//DTR
        if ((setMask & 2) == 2)
            control |= 32;//RTS
        if ((clearMask & 4) == 4)
            control &= ~0x40;
        if ((clearMask & 2) == 2)
            control &= ~0x20;
        // The chip takes the complement of the word, so an asserted line goes out as a cleared
        // bit; DTR alone (0x40) is sent as ~0x40.
        result = DeviceKeys.controlOut(conn, DeviceKeys.MODEM_REQUEST, ~control, 0);
        if (result < 0) {
            return result;
        }

        try {
            // The cache is written only after the transfer succeeds, so a failed write leaves the
            // previous word for the next call.
            IntModemStore.getInstance().setValue(chipEntity.device, 0, control);
        } catch (UsbProtocolException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int serialId, int baudrate, int dataBit, int stopBit, int parity, boolean flowCtrl) {
        // Any serialId other than 0 fails without sending anything.
        if (serialId != 0)
            return false;

        byte divisor = 0;
        byte prescaler = 0;
        byte c = 0;
        // The low byte of lcr is fixed at 0x9C. c first collects parity, length and stop bits in
        // the same layout SerialConfigurator uses.
        int lcr = 0x9c;
        switch (parity) {
            case 1:
                c |= 0x08;
                break;
            case 2:
                c |= 0x18;
                break;
            case 3:
                c |= 0x28;
                break;
            case 4:
                c |= 0x38;
                break;
            case 0:
            default:
                break;
        }

        switch (dataBit) {
            case 5:
                c |= 0;
                break;
            case 6:
                c |= 1;
                break;
            case 7:
                c |= 2;
                break;
            case 8:
            default:
                c |= 3;
                break;
        }

        switch (stopBit) {
            case 2:
                c |= 4;
            case 1:
            default:
                break;
        }

        //高字节为线路控制参数，低字节固定为0x9C
        lcr |= ((c & 0xFF) | 0xc0) << 8;
        long baud = baudrate;
        long clk = 0;
        // Band choice and rounding match SerialConfigurator. For example, 115200 picks clk
        // 6,000,000 and prescaler 3, giving divisor 52, since 115384 - 115200 = 184 is below
        // 115200 - 113207 = 1993.
        switch (baudrate) {
            case 6000000:
            case 4000000:
            case 2400000:
            case 921600:
            case 307200:
            case 256000:
                baud = baudrate;
                clk = 12000000;
                prescaler = 0x07;
                break;
            default:
                if (baudrate > 23529) {
                    baud = baudrate;
                    clk = 6000000;
                    prescaler = 0x03;
                } else if (baudrate > 2941) {
                    baud = baudrate;
                    clk = 750000;
                    prescaler = 0x02;
                } else if (baudrate > 367) {
                    baud = baudrate;
                    clk = 93750;
                    prescaler = 0x01;
                } else {
                    baud = baudrate;
                    clk = 11719;
                    prescaler = 0x00;
                }
                break;
        }

        // value carries the line settings, for example 0xC39C for 8 data bits, no parity and one
        // stop bit.
        int value = lcr;
        int index = 0;
        int ret = 0;
        divisor = (byte) (clk / baud);
        if (divisor == 0 || (divisor & 0xFF) == 0xFF)
            return false;

        //取误差较小的分频系数
        long fv = clk / (divisor & 0xFF) - baud;
        long nv = baud - clk / ((divisor & 0xFF) + 1);
        if (fv > nv) {
            divisor++;
        }
        // c is reused for the reload value 256 - divisor because the line bits are already in lcr.
        // index puts it in the high byte, with the prescaler plus bit 7 in the low byte.
        c = (byte) (0x100 - (divisor & 0xFF));
        index = (c << 8) + (prescaler & 0xFF) + (1 << 7);
        ret = DeviceKeys.controlOut(connection, 0xa1, value, index);//拼接了波特率
        if (ret < 0)
            return false;

        if (flowCtrl) {//开启硬件流控
            // The same register pair gets 0x0101 to enable hardware flow control and 0 to disable
            // it. A failure stops before the control bits change.
            ret = DeviceKeys.controlOut(connection, 0x9a, 0x2727, 0x0101);
        } else {//关闭硬件流控
            ret = DeviceKeys.controlOut(connection, 0x9a, 0x2727, 0x0000);
        }
        if (ret < 0) {
            return false;
        }

        if (flowCtrl) {//重新设置软件流控和标志位
            // With flow control on, the 0x40 control bit is asserted through setControlBits.
            ret = setControlBits(connection, 4, 0);
        } else {//重新设置软件流控和标志位
            //如果之前设置了软流控，则关闭
            IntModemStore modemStore = IntModemStore.getInstance();
            HashMap<Integer, Boolean> flags;
            Boolean flag;
            boolean set = false;
            // Reads the saved flag for slot 0 of this.device, the device stored by setChipEntity
            // rather than the parameter. A missing map or entry counts as false.
            if (modemStore.flags.containsKey(this.device) && (flags = modemStore.flags.get(this.device)) != null
                    && flags.containsKey(0) && (flag = flags.get(0)) != null) {
                set = flag;
            }
            if (set)
                ret = setControlBits(connection, 0, 4);//清空软件流控
        }
        if (ret < 0)
            return false;

        //保存软流控和标志位
        IntModemStore store = IntModemStore.getInstance();
        // The new flag is saved only when slot 0 already exists for this device; no map or entry
        // is created here.
        if (store.flags.containsKey(this.device)) {
            HashMap<Integer, Boolean> flags = store.flags.get(this.device);
            if (flags != null && flags.containsKey(0)) {
                flags.put(0, flowCtrl);
                store.flags.put(this.device, flags);
            }
        }
        return true;
    }

    @Override
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean istop) {
        byte[] dbuf;
        boolean ret = false;
        int a;

        dbuf = new byte[2];
        // This is a read-modify-write of a two-byte register, so bits other than the two flags
        // keep their values.
        a = DeviceKeys.controlIn(connection, 0x95, 0x1805, 0x00, dbuf, dbuf.length);
        if (a < 0)
            return false;

        if (istop) {
            dbuf[0] &= (~(1));
            dbuf[1] &= (~(0x40));
        } else {
            dbuf[0] |= 1;//允许流
            dbuf[1] |= 0x40;
        }
        // The bytes go back as one word, with dbuf[1] high and dbuf[0] low, matching the order
        // they were read in.
        a = DeviceKeys.controlOut(connection, 0x9a, 0x1805, (((dbuf[1]) & 0xFF) * 256 + (0xFF & (dbuf[0]))));
        if (a >= 0)
            ret = true;

        return ret;
    }

    @Override
    public List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] readBytes, int readed) {
        return ByteBuffer.wrap(readBytes, 0, readed);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int bit, boolean value, GpioDirection direction) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int readBytes(UsbDeviceConnection connection, int serialId, byte[] readBytes, int length, int timeout) throws UsbOperationException {
        int readed = -1;
        if (chipEntity == null) {
            throw new UsbOperationException("this chip information is null,invoker method getChipInformation firstly?");
        }
        readed = DeviceKeys.readBytes(connection, chipEntity, serialId, readBytes, length, timeout);
        return readed;
    }

    @Override
    public void setListener(ChipEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean supportsGpio(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }


    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled) {
        if (enabled)
            return setControlBits(connection, 4, 0) >= 0;
        else
            return setControlBits(connection, 0, 4) >= 0;
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean enabled) {
        if (enabled)
            return setControlBits(connection, 2, 0) >= 0;
        else
            return setControlBits(connection, 0, 2) >= 0;
    }

    @Override
    public int getErrorCount(int serialId, ErrorType type) {
        // -1 means there is no type, and -3 comes from the counters for an unknown port. With the
        // three current constants, the final -2 is not reached.
        if (type == null) return -1;
        if (type == ErrorType.OVERRUN) {
            return getOverrunCount(serialId);
        } else if (type == ErrorType.PARITY) {
            return getParityCount(serialId);
        } else if (type == ErrorType.FRAME) {
            return getFrameErrorCount(serialId);
        }
        return -2;
    }

    @Override
    public void handleStatusPacket(UsbDeviceConnection connection, int curPort, byte[] mStatusBytes, int size) {
        // Without a listener the packet is dropped entirely, so the error counters do not advance
        // either.
        if (listener == null) return;
        // At least four bytes are needed, counting the smaller of the array length and size.
        if (Math.min(mStatusBytes.length, size) < 4) {
            return;
        }
        byte control = mStatusBytes[0];
        if (control == 8) {//串口状态
            byte status = mStatusBytes[2];
            // The line bits are inverted and masked to the low nibble. Bit 8 is CTS, bit 2 is DSR,
            // bit 1 is RI and bit 4 is DCD.
            status = (byte) (~status & 0x0F);
            // Only changes are reported, and lastLineStatus is one field shared by all ports.
            // Since it starts at 0, a first packet whose raw low nibble is 0x0F is suppressed. Raw
            // 0x0E gives 0x01, so only ri is true.
            if (status == lastLineStatus) return;
            lastLineStatus = status;
            listener.onLineStatusChanged(curPort, (status & 8) != 0, (status & 2) != 0, (status & 1) != 0, (status & 4) != 0);
        } else if (control == 2) {//overrun
            // Counting happens before the listener is called, so a listener reading getErrorCount
            // sees the new total.
            incrementOverrunError(curPort);
            listener.onOverrun(curPort);
        } else if (control == 4) {//parity
            incrementParityError(curPort);
            listener.onParityError(curPort);
        } else if (control == 68) {//frame
            incrementFrameError(curPort);
            listener.onFrameError(curPort);
        }
    }

    @Override
    public boolean probeChip(UsbDeviceConnection connection, UsbDevice device) {
        // Each step must return a non-negative result or probing stops with false. The bytes read
        // into buffer are not examined.
        byte[] buffer = new byte[20];

        int result = -1;
        result = DeviceKeys.controlIn(connection, 0x5F, 0x0000, 0x00, buffer, 2);
        if (result < 0)
            return false;

        result = DeviceKeys.controlOut(connection, 0xa1, (byte) 0, (byte) 0);
        if (result < 0)
            return false;

        result = DeviceKeys.controlOut(connection, 0x9a, 0x1312, 0xD982);
        if (result < 0)
            return false;

        result = DeviceKeys.controlOut(connection, 0x9a, 0x0F2C, 0x0007);
        if (result < 0)
            return false;

        result = DeviceKeys.controlIn(connection, 0x95, 0x2518, 0x00, buffer, 20);
        if (result < 0)
            return false;

        result = DeviceKeys.controlOut(connection, 0x9a, 0x2727, 0x0000);
        if (result < 0)
            return false;

        result = DeviceKeys.controlIn(connection, 0x95, 0x0706, 0x00, buffer, 20);
        if (result < 0)
            return false;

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
