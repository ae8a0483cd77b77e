package app.usb.chip;

//错误类型
public enum ErrorType {
    /**
     * Selects which per-port counter getErrorCount returns.
     */
    OVERRUN,//overrun
    PARITY,//parity
    FRAME;//frame
}
