/*
 * Lists the two levels a GPIO pin can report: high and low.
 */
package driver.gpio;

/**
 * @Description 标志GPIO接口的电平状态
 */
public enum GpioLevel {
    HIGH((byte) 1),
    LOW((byte) 0);

    GpioLevel(byte level) {
    }
}
