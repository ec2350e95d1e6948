package cn.zenmerel.uartlib.gpio;

/**
 * One GPIO pin as read from the chip: its logical number, whether it is enabled, its direction
 * and its level.
 */
public class GPIO_Status {
    public final int index;
    public final boolean enabled;
    public final GPIO_DIR dir;
    public final GPIO_VALUE value;

    public GPIO_Status(int index, boolean enabled, GPIO_DIR dir, GPIO_VALUE value) {
        this.index = index;
        this.enabled = enabled;
        this.dir = dir;
        this.value = value;
    }

    public GPIO_DIR getDir() {
        return dir;
    }
}
