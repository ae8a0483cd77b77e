package app.usb.events;

//串口芯片层事件监听
public interface ChipListener {
  }
