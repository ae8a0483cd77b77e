package app.usb.events;

//串口芯片驱动层状态事件监听
public interface ChipEventListener {
    /**@param serialId 端口ID
     * @param txActive 是否有数据在发送
     * @param rxActive 是否有数据在接收
     * @param dsr  DSR 是否有效
     * @param cts  CTS 是否有效*/
    void onLineStatusChanged(int serialId,boolean txActive,boolean rxActive,boolean dsr,boolean cts);

    // 端口发生溢出错误
    void onOverrun(int serialId);
    // 端口发生校验错误
    void onParityError(int serialId);
    // 端口发生帧格式错误
    void onFrameError(int serialId);
}
