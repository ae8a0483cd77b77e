/*
 * Appends one chunk of received serial data to the activity's receive view. It is a Runnable that
 * reads and writes the activity's views. It first adds the chunk length to the port's running byte
 * total. It then formats the bytes as uppercase hex or as text, prefixes the device name, port and
 * total, and scrolls so the newest line stays visible.
 */
package app.serial.ui;

import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import cn.zenmerel.ch34xuartdemo.MainActivity;

import lib.usb.control.DeviceKeys;

import java.util.Locale;

/**
 * 接收数据打印
 */
public class ReceivedDataPrinter implements Runnable {

    public final MainActivity activity;
    public final UsbDevice device;
    public final int port;
    public final int length;
    public final byte[] data;

    /**
     * @param device 串口设备
     */
    public ReceivedDataPrinter(MainActivity activity, UsbDevice device, int port, int length, byte[] data) {
        this.activity = activity;
        this.device = device;
        this.port = port;
        this.length = length;
        this.data = data;
    }

    @Override
    public void run() {
        Integer recvLength = activity.receivedCounts.get(DeviceKeys.portKey(device, port));
        // Ports without a count entry are skipped entirely, so no text is shown for them.
        if (null == recvLength) {
            return;
        }
        recvLength += length;
        activity.receivedCounts.put(DeviceKeys.portKey(device, port), recvLength);
        // Once the view holds 1500 or more characters it is wiped before the new line is appended,
        // which keeps its size bounded.
        if (activity.receiveText.getText().toString().length() >= 1500) {
            activity.receiveText.setText("");
            activity.receiveText.scrollTo(0, 0);
        }
        String tmp;
        if (activity.hexMode.isChecked()) {
            // 转为十六进制文本
            StringBuilder builder = new StringBuilder();
            // Hex output needs a non-empty buffer holding at least length bytes. Otherwise tmp
            // stays null and string concatenation puts the text "null" after the prefix.
            if (data != null && data.length > 0 && length <= data.length) {
                int count = Math.min(data.length, length);
                for (int i = 0; i < count; i++) {
                    // Masking with 0xff maps negative bytes into 0 to 255. For example, byte -1
                    // gives "FF", and byte 10 gives "A", which is padded to "0A".
                    String hex = Integer.toHexString(data[i] & 0xff).toUpperCase();
                    if (hex.length() < 2) {
                        builder.append(0);
                    }
                    builder.append(hex);
                }
                tmp = builder.toString();
            } else {
                tmp = null;
            }
        } else {
            // Text mode decodes the first length bytes with the platform default charset.
            tmp = new String(data, 0, length);
        }
        String text = String.format(Locale.getDefault(),
                "%s(串口%d)(总计%d字节):",
                device.getDeviceName(), port, recvLength
        ) + tmp;
        activity.receiveText.append(text + "\r\n");
        //滚动条跟到最底
        int offset = activity.receiveText.getLineCount() * activity.receiveText.getLineHeight();
        if (offset > activity.receiveText.getHeight()) {
            TextView receiveText = activity.receiveText;
            receiveText.scrollTo(0, offset - receiveText.getHeight() + activity.receiveText.getLineHeight());
        }
    }

}
