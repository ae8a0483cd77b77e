/*
 * Describes one GPIO pin by its index, enabled flag, direction and level, and renders them as text
 * in toString.
 */
package driver.gpio;

/**
 * @Description 某一个GPIO引脚的详细状态信息
 */
public class GpioStatus {

    /**
     * GPIO的数字，即0，1，2，3，...
     */
    public int gpioIndex;
    /**
     * 此GPIO是否启用
     */
    public boolean enabled;

    /**
     * GPIO的方向
     */
    public GpioDirection dir;
    /**
     * GPIO的电平状态
     */
    public GpioLevel value;

    /**
     * Nothing checks dir or value, so either may be null; toString then prints null for it.
     */
    public GpioStatus(int index, boolean enabled, GpioDirection dir, GpioLevel value) {
        this.gpioIndex = index;
        this.enabled = enabled;
        this.dir = dir;
        this.value = value;
    }

    @Override
    public String toString() {
        return "GPIO_Status{" +
                "gpioIndex=" + gpioIndex +
                ", enabled=" + enabled +
                ", dir=" + dir +
                ", value=" + value +
                '}';
    }
}
