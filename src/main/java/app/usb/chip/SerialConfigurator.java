/*
 * Configures one port of a chip with up to four ports. The line settings and baud rate go out in
 * one vendor control transfer, and then the port's modem control byte is rewritten for software
 * flow control. The rate becomes a prescaler plus an 8-bit reload value, or a 16-bit word of
 * baudrate/200 for three chip types at 2,000,000 baud and above. ModemFlowStore supplies the
 * previous modem byte and flag, and it receives the new ones only after the chip accepts them.
 */
package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import usb.exception.UsbProtocolException;
import app.modem.ModemFlowStore;

import lib.usb.control.DeviceKeys;

//串口参数配置
public class SerialConfigurator {

    /**方法说明 设置串口参数
     @param conn  设备连接对象
     @param device USB设备对象
     @param serialId 串口ID：0-3
     @param baudrate 波特率
     @param databit  数据位：5-8
     @param stopbit  停止位：2为2位，其它为1位
     @param parity  校验，有效值范围0-4
     0  NONE
     1  ODD
     2  EVEN
     3  MARK
     4  SPACE
     @param flowsoft 是否开启软流控
     @param chipEntity 串口模型
     @return true:设置成功*/
    public static boolean configure(UsbDeviceConnection conn, UsbDevice device, int serialId, int baudrate, int databit, int stopbit, int parity, boolean flowsoft, ChipEntity chipEntity) {
        //初始化判断
        if ((serialId < 0) || ((serialId >= chipEntity.getEntryCount()) || (serialId >= 4)))
            return false;

        byte divisor = 0;//系数--设置波特率会用到
        byte prescale = 0;//分频系数
        byte baudfactor = 0;
        byte baudexponent = 0;
        //计算波特率系数
        if (((chipEntity.chipType == ChipType.CHIP_CH347T) || (chipEntity.chipType == ChipType.CHIP_CH344Q) || (chipEntity.chipType == ChipType.CHIP_CH9104L)) && (baudrate >= 2000000)) {
            // For example, 3,000,000 baud gives wordConf 15000 (0x3A98), so baudfactor takes the
            // low byte 0x98 and baudexponent the high byte 0x3A. Any higher bits of wordConf are
            // dropped.
            int wordConf = baudrate / 200;
            baudfactor = (byte) wordConf;
            baudexponent = (byte) (wordConf >> 8);
        } else {
            long clk = 0;
            // The six listed rates use clk 12,000,000 with prescale 7. Any other rate picks the
            // slowest band whose threshold it exceeds: 115200 takes 6,000,000 with prescale 3, and
            // 9600 takes 750,000 with prescale 2.
            switch (baudrate) {
                case 921600:
                case 307200:
                case 256000:
                case 6000000:
                case 4000000:
                case 2400000:
                    clk = 12000000;
                    prescale = 0x07;
                    break;
                default:
                    if (baudrate > 23529) {
                        clk = 6000000;
                        prescale = 0x03;
                    } else if (baudrate > 2941) {
                        clk = 750000;
                        prescale = 0x02;
                    } else if (baudrate > 367) {
                        clk = 93750;
                        prescale = 0x01;
                    } else {
                        clk = 11719;
                        prescale = 0x00;
                    }
                    break;
            }

            // A zero divisor means the rate exceeds the band clock, and 0xFF is refused. Both
            // return false before anything is sent.
            divisor = (byte) (clk / baudrate);
            if ((divisor == 0) || (((divisor & 0xFF)) == 0xFF))
                return false;
            //取误差较小的分频系数
            long fv = clk / (divisor & 0xFF) - baudrate;
            long nv = baudrate - clk / ((divisor & 0xFF) + 1);
            // Keeps whichever divisor gives the nearer rate. For 9600, divisor 78 gives fv = 9615
            // - 9600 = 15 and 79 gives nv = 9600 - 9493 = 107, so 78 stays and baudfactor becomes
            // 256 - 78 = 178 (0xB2).
            if (fv > nv) {
                divisor++;
            }
            baudfactor = (byte) (0x100 - (divisor & 0xFF));
            baudexponent = prescale;
        }

        byte stopB = 0;//停止位
        // Only 2 adds the two-stop-bit flag 4; it falls into the empty case 1.
        switch (stopbit) {//2代表停止位为2Bit，其它为1Bit
            case 2:
                stopB = 4;
            case 1:
                break;
        }

        byte parityB = 0;//检验位
        switch (parity) {
            case 4:
                parityB = 0x38;//拼接D5D4D3标志:111
                break;
            case 3:
                parityB = 0x28;//拼接D5D4D3标志:101
                break;
            case 2:
                parityB = 0x18;//拼接D5D4D3标志:011
                break;
            case 1:
                parityB = 8;
                break;
            case 0:
                break;
        }

        byte dataB = 3;//数据位
        switch (databit) {//5-8位数据位
            case 5:
                dataB = (byte) (0 | parityB);
                break;
            case 6:
                dataB = (byte) (1 | parityB);
                break;
            case 7:
                dataB = (byte) (2 | parityB);
                break;
            case 8:
            default:
                dataB = (byte) (3 | parityB);
        }

        //低字节固定为0x8C，高字节为线路控制参数
        int regtemp = 0x8c;
        regtemp |= (((dataB | stopB) & 0xFF) << 8);

        regtemp |= 0xc0 << 8;

        //端口0、1从0xA1起，端口2、3从0xB1起
        int request = 0xa1;
        if (serialId <= 1) {
            request = serialId + 0xa1;
        } else if (serialId <= 3) {
            request = serialId - 2 + 0xa1 + 0x10;
        }

        // For 8 data bits, no parity and one stop bit at 9600, the value word is 0xC38C and the
        // index word is 0xB202, with baudexponent low and baudfactor high. A negative result
        // returns before the modem byte is touched.
        int resultConfig = DeviceKeys.controlOut(conn, request, (short) regtemp, (short) (baudexponent & 0xFF | ((baudfactor & 0xFF) << 8)), DeviceKeys.TIMEOUT);
        if (resultConfig < 0) {
            return false;
        } else {
            //设置RTS和DTR
            try {
                byte dtc = ModemFlowStore.getInstance().getByte(device, serialId);
                boolean dtctop = ModemFlowStore.getInstance().getFlag(device, serialId);
                byte state = 0;
                // Software flow sets the top two bits over the stored byte. Otherwise bit 7 is
                // cleared, and bit 6 too when the stored flag was set.
                if (flowsoft)
                    state = (byte) (0xC0 | dtc);//开启软流控
                else {
                    state = (byte) (dtc & 0x7F);
                    if (dtctop)
                        state = (byte) (state & ~0x40);
                }

                resultConfig = DeviceKeys.writeModemState(conn, serialId, state);
                if (resultConfig < 0) {
                    return false;
                } else {
                    // The store changes only after the write succeeds, so it keeps matching what
                    // the chip last accepted.
                    ModemFlowStore.getInstance().setByte(device, serialId, state);
                    ModemFlowStore.getInstance().setFlag(device, serialId, flowsoft);
                }

            } catch (UsbProtocolException uce) {
                // The line settings are already sent, but the modem byte is not, so the call fails.
                uce.printStackTrace();
                return false;
            }

            return true;
        }
    }
}
