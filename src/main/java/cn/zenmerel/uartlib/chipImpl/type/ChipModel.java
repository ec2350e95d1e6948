package cn.zenmerel.uartlib.chipImpl.type;

/**
 * Chip models as ChipTypeDetector reads them from the chip. A CH340 answers as CHIP_CH341. GPIO
 * support and pin counts follow the pin tables in gpio/: GpioHelper (CH9102X, CH9102F, CH9103M,
 * CH9101U/H/UH, CH9101RY), GpioUsbChip's 16-bit masks (CH344L/Q) and GpioPins' 4 ports of 6 pins
 * (CH9104L). Chips with no table have no GPIO.
 */
public enum ChipModel {
    CHIP_CH341("CH340/CH341", false, 0),
    CHIP_CH342F("CH342F", false, 0),
    CHIP_CH342GJ("CH342GJ", false, 0),
    CHIP_CH342K("CH342K", false, 0),
    CHIP_CH343GP("CH343GP", false, 0),
    CHIP_CH343G_AUTOBAUD("CH343G autobaud", false, 0),
    CHIP_CH343J("CH343J", false, 0),
    CHIP_CH343K("CH343K", false, 0),
    CHIP_CH344L("CH344L", true, 16),
    CHIP_CH344Q("CH344Q", true, 16),
    CHIP_CH347T("CH347T", false, 0),
    CHIP_CH9101U("CH9101U", true, 7),
    CHIP_CH9101H("CH9101H", true, 7),
    CHIP_CH9101UH("CH9101UH", true, 7),
    CHIP_CH9101RY("CH9101RY", true, 4),
    CHIP_CH9101N("CH9101N", false, 0),
    CHIP_CH9102F("CH9102F", true, 5),
    CHIP_CH9102X("CH9102X", true, 7),
    CHIP_CH9103M("CH9103M", true, 12),
    CHIP_CH9104L("CH9104L", true, 24),
    CHIP_CH9143("CH9143", false, 0);

    private final String description;
    public final boolean supportGPIO;
    private final int gpioCount;

    ChipModel(String description, boolean supportGPIO, int gpioCount) {
        this.description = description;
        this.supportGPIO = supportGPIO;
        this.gpioCount = gpioCount;
    }

    public String getDescription() {
        return description;
    }

    public int getGpioCount() {
        return gpioCount;
    }
}
