/*
 * Lists the two directions a GPIO pin can take: input and output.
 */
package driver.gpio;

/**
 * @Description GPIO的方向
 */

public enum GpioDirection {
    IN((byte) 0),
    OUT((byte) 1);

    GpioDirection(byte flag) {
    }
}
