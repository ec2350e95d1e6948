package cn.zenmerel.uartlib.chip;

/**
 * Chip families by USB vendor and product id (VID 0x1A86), with their serial port count. The ids
 * are KnownDeviceRegistry's, in its order; 0x55D6 is the CH9143, as chipImpl.type.ChipTypeDetector
 * says. The port counts are the endpoint groups ChipInfoFactory builds for each family.
 */
public enum ChipType {
    CH340(0x1A86, 0x7523, 1),
    CH340K(0x1A86, 0x7522, 1),
    CH341A(0x1A86, 0x5512, 1),
    CH341A_1(0x1A86, 0x5523, 1),
    CH342(0x1A86, 0x55D2, 2),
    CH343(0x1A86, 0x55D3, 1),
    CH344(0x1A86, 0x55D5, 4),
    CH9101(0x1A86, 0x55D8, 1),
    CH9102(0x1A86, 0x55D4, 1),
    CH9103(0x1A86, 0x55D7, 2),
    CH9143(0x1A86, 0x55D6, 1);

    private final int vid;
    private final int pid;
    private final int serialCount;

    ChipType(int vid, int pid, int serialCount) {
        this.vid = vid;
        this.pid = pid;
        this.serialCount = serialCount;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }
}
