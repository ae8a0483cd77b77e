package usb.model;

/**
 * Pairs an error type with the position where it was recorded.
 */
public class ErrorInfo {
    public enum ErrorType {
        OVERRUN, PARITY, FRAME;
    }

    public int position;
    public ErrorInfo.ErrorType errorType;

    public ErrorInfo(int position, ErrorType errorType) {
        this.position = position;
        this.errorType = errorType;
    }
}
