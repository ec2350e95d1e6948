package cn.zenmerel.uartlib.gpio;

/**
 * Logical masks of all pins, bit n for pin n: enabled, output, and high.
 */
public class GPIO_All_Status {
    private final short enable;
    private final short dir;
    private final short val;

    public GPIO_All_Status(short enable, short dir, short val) {
        this.enable = enable;
        this.dir = dir;
        this.val = val;
    }

    public short getGPIOEnable() {
        return enable;
    }

    public short getGPIODir() {
        return dir;
    }

    public short getGPIOVal() {
        return val;
    }
}
