package usb.model;

/**
 * Pairs an error type with the index of the port where it was recorded.
 */
public class ErrorInfo {
    public enum ErrorType {
        OVERRUN, PARITY, FRAME;
    }

    public int index;
    public ErrorInfo.ErrorType errorType;

    public ErrorInfo(int index, ErrorType errorType) {
        this.index = index;
        this.errorType = errorType;
    }
}
