/*
 * Holds one port's line settings in public mutable fields and renders them as the comma-separated
 * summary shown for that port.
 */
package usb.model;

import java.util.Locale;

/**
 * One port's line settings. The defaults are the ones that UsbSerialManager.closeDevice restores
 * and MainActivity gives each port it opens.
 */
public class SerialSettings {
    // 与 R.array.parity 一致, 下标为校验码 0-4
    private static final String[] PARITY = {"无", "奇校验", "偶校验", "标志位", "空白位"};

    public int baudRate = 115200;
    public int dataBits = 8;
    public int stopBits = 1;
    public int parity = 0;
    public boolean flowControl = false;

    @Override
    public String toString() {
        // Defaults render as "115200,8,1,无", and flow control adds a fifth field. Locale.ROOT
        // keeps the digits ASCII on any device locale. A parity outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return String.format(Locale.ROOT, "%d,%d,%d,%s%s", baudRate, dataBits, stopBits, PARITY[parity],
                flowControl ? ",流控" : "");
    }
}
