/*
 * Carries the three raw 16-bit GPIO words that GpioStatusReader reads from the chip (enable,
 * direction and level) and prints them for debugging.
 */
package driver.gpio;

/**
 * GPIO相关的信息集合
 */
public class GpioAllStatus {
    /**
     * GPIO的开关
     */
    public short gpioEnable = 0;
    /**
     * GPIO的方向
     */
    public short gpioDir = 0;
    /**
     * GPIO的电平值
     */
    public short gpioVal = 0;

    /**
     * Each value is stored as given; in the reader each is two reply bytes joined big-endian.
     */
    public GpioAllStatus(short gpioEnable, short gpioDir, short gpioVal) {
        this.gpioEnable = gpioEnable;
        this.gpioDir = gpioDir;
        this.gpioVal = gpioVal;
    }

    @Override
    public String toString() {
        return "GPIO_All_Status{" +
                "gpioenable=" + gpioEnable +
                ", gpiodir=" + gpioDir +
                ", gpioval=" + gpioVal +
                '}';
    }
}
