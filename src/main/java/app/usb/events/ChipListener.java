package app.usb.events;

//串口芯片层事件监听
public interface ChipListener {
    // 收到某串口的数据
    void onReceive(int serialId, byte[] data, int length);
}
