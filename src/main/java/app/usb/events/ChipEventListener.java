package app.usb.events;

//串口芯片驱动层状态事件监听
public interface ChipEventListener {
    /**@param serialId 端口ID
     * @param cts  CTS 是否有效
     * @param dsr  DSR 是否有效
     * @param ri   RI 是否有效
     * @param dcd  DCD 是否有效*/
    void onLineStatusChanged(int serialId,boolean cts,boolean dsr,boolean ri,boolean dcd);

    // 端口发生溢出错误
    void onOverrun(int serialId);
    // 端口发生校验错误
    void onParityError(int serialId);
    // 端口发生帧格式错误
    void onFrameError(int serialId);
}
