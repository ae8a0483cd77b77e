/*
 * Declares what a serial chip driver offers over an Android USB connection: probing the chip,
 * building and storing its ChipEntity, setting line parameters, break, DTR and RTS, reading data,
 * and decoding status packets, with GPIO calls declared alongside. Status packets passed to
 * handleStatusPacket may be reported to the listener given to setListener. The line error counts
 * it keeps are read back through getErrorCount with an ErrorType. Per-port calls take a serialId
 * that indexes the entity's serial entries.
 */
package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import usb.exception.UsbOperationException;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;

import java.nio.ByteBuffer;
import java.util.List;

//串口芯片驱动接口
public interface ChipDriver {
    /** 探测并初始化串口芯片*/
    boolean probeChip(UsbDeviceConnection connection, UsbDevice device);

    // 是否支持GPIO
    boolean supportsGpio(UsbDeviceConnection connection) throws Exception;

    //设置芯片监听器
    void setListener(ChipEventListener listener);

    /** 设置串口参数
    @param serialId 串口ID
    @param baudrate 波特率
    @param dataBit  数据位
    @param stopBit  停止位
    @param parity   校验位
    @param flowCtrl 是否开启流控*/
    boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device,int serialId, int baudrate, int dataBit, int stopBit, int parity, boolean flowCtrl);
    //设置/清除 break
    boolean setBreak(UsbDeviceConnection connection, UsbDevice device,int serialId, boolean istop);
    //设置DTR有效状态
    boolean setDtr(UsbDeviceConnection connection, UsbDevice device,int serialId, boolean enabled);
    //设置RTS有效状态
    boolean setRts(UsbDeviceConnection connection, UsbDevice device,int serialId, boolean enabled);

    /** 读GPIO数量--暂未支持*/
    int getGpioCount(UsbDeviceConnection connection) throws Exception;
    //读串口数据
    int readBytes(UsbDeviceConnection connection, int serialId, byte[] bytes, int limit, int timeout) throws UsbOperationException;
    //读某端口的某类错误计数
    int getErrorCount(int serialId, ErrorType type);
    //处理芯片状态包，内部可以调用芯片监听器
    void handleStatusPacket(UsbDeviceConnection connection, int curPort, byte[] bytes, int receiveSize);
    //获取或构建对应串口模型
    ChipEntity createChipEntity(UsbDevice device, ChipType chipType);
    //设置串口模型
    void setChipEntity(ChipEntity chipEntity);
    //是否支持软件流控
    boolean supportsSoftwareFlow();

    /** 写GPIO使能和方向--暂未支持
    @param bit   GPIO序号
    @param value 是否使能*/
    boolean setGpio(UsbDeviceConnection connection, int bit, boolean value, GpioDirection direction) throws Exception;

    /**读某GPIO的电平--暂未支持*/
    GpioLevel readGpio(UsbDeviceConnection connection, int port) throws Exception;

    /**写某GPIO的电平--暂未支持*/
    boolean writeGpio(UsbDeviceConnection connection, int port, GpioLevel level) throws Exception;

    /**获得所有端口的输入输出状态--暂未支持
    @return 所有IO口的状态列表*/
    List<GpioStatus> getGpioPins(UsbDeviceConnection connection) throws Exception;

    /**
     * Exposes the first readed bytes of a read buffer as a ByteBuffer. The base implementation
     * wraps readBytes without copying, so later writes to that array show through the returned
     * buffer.
     */
    ByteBuffer wrapBuffer(byte[] readBytes, int readed);
}
