/*
 * A checked exception that only carries the message passed to its constructor.
 */
package usb.exception;

public class UsbOperationException extends Exception{
    public UsbOperationException(String params) {
        super(params);
    }
}
