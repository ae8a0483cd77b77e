/*
 * A checked exception that only carries the message passed to its constructor.
 */
package usb.exception;

public class UsbProtocolException extends Exception{
    public UsbProtocolException(String params){
        super(params);
    }

}
