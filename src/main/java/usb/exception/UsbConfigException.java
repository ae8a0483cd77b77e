/*
 * A checked exception that only carries the message passed to its constructor.
 */
package usb.exception;

public class UsbConfigException extends Exception {
    public UsbConfigException(String params) {
        super(params);
    }
}
