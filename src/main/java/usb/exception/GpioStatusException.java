/*
 * A checked exception thrown when reading GPIO information from the chip fails; it carries a
 * message.
 */
package usb.exception;

/**
 * @Description 在获取GPIO相关的信息时会返回此异常信息表示获取失败
 */
public class GpioStatusException extends Exception{
    public GpioStatusException(String info){
        super(info);
    }


}
