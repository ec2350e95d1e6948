/*
 * Reads and changes the GPIO pins of USB serial chips through vendor control transfers. It
 * translates between a logical numbering, where bit i of a short stands for pin i, and three raw
 * register bytes per chip, named A, B and C here. Each GPIO operation looks up the chip model for
 * the port and throws GPIOException when none is found; the CH344L and CH344Q models are handed to
 * GpioUartChip. Other models are read with controlRead and written with controlWriteTimeout, and
 * each write re-reads the raw bytes and changes only the bits of mapped pins. In this class,
 * entries leave the static chip-model cache keyed by UsbDevice only through removeChipTypeCache.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chip.ChipControl;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GpioController {
    private static int CHIP_TYPE_CMD = 0x5F;/*检测芯片型号命令*/
    /**
     * The reply to this command holds the direction bytes A, B and C at positions 0 to 2 and the
     * level bytes A, B and C at positions 3 to 5. Every reader in this class indexes it that way.
     */
    private static int GPIO_INFO_CMD = 0xA9;/*获取GPIO状态命令*/
    /**
     * Reads the enable register. Bytes 0, 1 and 2 of its reply are taken as the A, B and C enable
     * bytes by readAllStatus, writeGpioConfig and writeGpioValue.
     */
    private static int GPIO_ENABLE_STATUS_CMD = 0xAD;
    /**
     * Used by writeGpioConfig for groups A and B: the value carries enable A in the low byte and
     * direction A in the high byte, and the index carries the same pair for B.
     */
    private static int GPIO_SET_WRITE_CMD = 0xAA;/*部分GPIO外设配置命令*/
    /**
     * Used by writeGpioValue for groups A and B: each word has the mask of driven bits in the low
     * byte and the full level byte in the high byte.
     */
    private static int GPIO_CLEAR_WRITE_CMD = 0xAB;/*部分GPIO外设配置命令*/
    /**
     * Both write paths send group C with this command, as direction C in the low byte and level C
     * in the high byte of the value, with enable C as the index.
     */
    private static int GPIO_VALUE_WRITE_CMD = 0xAC;/*设置绝对数值以及属方向*/

    /**
     * 芯片类型缓存，UsbDevice放入缓存，若该对象disconnect，需要移除该对象引用，否则将发生内存泄露！！！
     */
    private static ConcurrentHashMap<UsbDevice, ChipModel> chipTypeCache = new ConcurrentHashMap<>();

    /**
     * Drops the cached model for a device, so the next lookup for it misses the cache. A null
     * device is skipped because ConcurrentHashMap rejects null keys, and remove(null) would throw
     * NullPointerException.
     */
    public static void removeChipTypeCache(UsbDevice usbDevice) {
        if (usbDevice != null) {
            chipTypeCache.remove(usbDevice);
        }
    }

    /**
     * 根据UartPort从缓存获取芯片类型
     *
     * @return 芯片类型，未缓存时为null
     */
    private static ChipModel detectChipType(UartPort uartPort) {
        // Ports whose getDevice() returns the same device share one cache entry.
        ChipModel chipType = chipTypeCache.get(uartPort.getDevice());
        if (chipType == null) {
            byte[] data = new byte[2];
            // On a cache miss the chip is queried with a two-byte control read. A negative return
            // is the failure signal here and for every other ChipControl call in this class.
            int ret = ChipControl.controlRead(uartPort, CHIP_TYPE_CMD, 0x0, 0, data);
            if (ret < 0) {
                chipType = null;
            } else {
                /*读取的型号不作解析*/
                byte chipId = data[1];
                chipType = null;
            }
        }
        return chipType;
    }

    /**
     * Builds a one-bit mask as a short: bit 3 gives 0x0008, and bit 15 gives 0x8000, which as a
     * short is -32768. The int shift is narrowed to 16 bits, so bits 16 to 31 give 0. Java uses
     * only the low five bits of a shift count, so bit 32 gives 1 again. Only indexes 0 to 15 yield
     * a single set bit at their own position.
     */
    public static short bitMask(int bit) {
        return (short) (1 << bit);
    }

    /**
     * Returns the count only after both checks pass. A missing model and a model without GPIO
     * support both throw GPIOException instead of returning 0.
     */
    public static int getGpioCount(UartPort uartPort) throws GPIOException {
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        return chipType.getGpioCount();
    }

    /**
     * An unknown chip throws GPIOException instead of giving false. False comes only from a known
     * model whose supportGPIO flag is clear.
     */
    public static boolean isGpioSupported(UartPort uartPort) throws GPIOException {
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("unknown chip detailed type");
        }
        return chipType.supportGPIO;
    }

    /**
     * Returns the level of each mapped pin as bit i for logical pin i, taken from the level bytes
     * of one GPIO_INFO_CMD read. No supportGPIO check is made here. A model other than CH344L,
     * CH344Q and the four handled below matches no branch and gets 0.
     */
    public static short readGpioInputs(UartPort uartPort) throws GPIOException {
        // ret stays 0 for any pin without a mapped raw bit, so such pins report LOW.
        short ret = 0;
        /*获取当前芯片类型*/
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        Logger.log("success to get chip detailed type: " + chipType.toString());

        // These two models skip the raw-byte decoding and use GpioUartChip's own read.
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUartChip.getGpioInfo(uartPort);
        }
        byte[] data = new byte[8];
        // Only bytes 3, 4 and 5 of this reply, the level bytes, feed the result.
        int len = ChipControl.controlRead(uartPort, GPIO_INFO_CMD, 0x0, 0, data);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        byte gpioDir0 = data[0];
        byte gpioDir1 = data[1];
        byte gpioDir2 = data[2];
        byte gpioVal0 = data[3];
        byte gpioVal1 = data[4];
        byte gpioVal2 = data[5];
        // CH9102X takes logical pins 0, 1, 2 and 3 from byte B bits 3, 5, 1 and 7. Example:
        // gpioVal1 = 0x28, which has bits 3 and 5 set, gives ret = 0x0003 (pins 0 and 1 HIGH).
        if (chipType == ChipModel.CHIP_CH9102X) {
            if ((gpioVal1 & bitMask(3)) != 0) {
                ret |= bitMask(0);
            }
            if ((gpioVal1 & bitMask(5)) != 0) {
                ret |= bitMask(1);
            }
            if ((gpioVal1 & bitMask(1)) != 0) {
                ret |= bitMask(2);
            }
            // gpioVal1 is a signed byte, so a level of 0x80 is -128. Widening keeps bit 7 set, so
            // the test against 0x0080 still succeeds.
            if ((gpioVal1 & bitMask(7)) != 0) {
                ret |= bitMask(3);
            }
            // Logical pin 4 has no source bit on this model and always reads 0. Pin 5 comes from
            // byte C bit 0, and pin 6 from byte B bit 2.
            if ((gpioVal2 & bitMask(0)) != 0) {
                ret |= bitMask(5);
            }
            if ((gpioVal1 & bitMask(2)) != 0) {
                ret |= bitMask(6);
            }
        } else if (chipType == ChipModel.CHIP_CH9102F) {
            if ((gpioVal1 & bitMask(1)) != 0) {
                ret |= bitMask(0);
            }
            if ((gpioVal1 & bitMask(7)) != 0) {
                ret |= bitMask(1);
            }
            if ((gpioVal1 & bitMask(4)) != 0) {
                ret |= bitMask(2);
            }
            if ((gpioVal1 & bitMask(6)) != 0) {
                ret |= bitMask(3);
            }
            if ((gpioVal1 & bitMask(3)) != 0) {
                ret |= bitMask(4);
            }
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            if ((gpioVal0 & bitMask(3)) != 0) {
                ret |= bitMask(0);
            }
            if ((gpioVal0 & bitMask(2)) != 0) {
                ret |= bitMask(1);
            }
            if ((gpioVal2 & bitMask(2)) != 0) {
                ret |= bitMask(2);
            }
            if ((gpioVal1 & bitMask(6)) != 0) {
                ret |= bitMask(3);
            }
            if ((gpioVal0 & bitMask(0)) != 0) {
                ret |= bitMask(4);
            }
            if ((gpioVal0 & bitMask(6)) != 0) {
                ret |= bitMask(5);
            }
            if ((gpioVal1 & bitMask(3)) != 0) {
                ret |= bitMask(6);
            }
            if ((gpioVal1 & bitMask(5)) != 0) {
                ret |= bitMask(7);
            }
            if ((gpioVal2 & bitMask(0)) != 0) {
                ret |= bitMask(8);
            }
            if ((gpioVal1 & bitMask(2)) != 0) {
                ret |= bitMask(9);
            }
            if ((gpioVal0 & bitMask(5)) != 0) {
                ret |= bitMask(10);
            }
            if ((gpioVal1 & bitMask(4)) != 0) {
                ret |= bitMask(11);
            }
        } else if (chipType == ChipModel.CHIP_CH9101UH) {
            if ((gpioVal2 & bitMask(2)) != 0) {
                ret |= bitMask(0);
            }
            if ((gpioVal2 & bitMask(3)) != 0) {
                ret |= bitMask(1);
            }
            if ((gpioVal0 & bitMask(3)) != 0) {
                ret |= bitMask(2);
            }
            if ((gpioVal0 & bitMask(2)) != 0) {
                ret |= bitMask(3);
            }
            if ((gpioVal0 & bitMask(5)) != 0) {
                ret |= bitMask(4);
            }
            if ((gpioVal1 & bitMask(4)) != 0) {
                ret |= bitMask(6);
            }
        }


        return ret;
    }

    /**
     * The index is checked against the model's pin count before any transfer, so an out-of-range
     * id throws without touching the chip. All three masks come from one readAllStatus call.
     * Example: gpioId 2 with gpioEn 0x0004, gpioDir 0x0000 and gpioVal 0x0004 gives an enabled IN
     * pin reading HIGH.
     */
    public static GPIO_Status getGpioStatus(UartPort uartPort, int gpioId) throws GPIOException {
        /*获取当前芯片类型*/
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioId < 0 || gpioId >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }
        GPIO_All_Status gpioAllStatus = readAllStatus(uartPort, chipType);
        short gpioEn = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();
        boolean enable = false;
        GPIO_DIR dir;
        GPIO_VALUE value;

        if ((gpioEn & bitMask(gpioId)) != 0) {
            enable = true;
        }
        // A set direction bit means OUT and a clear one IN. configureGpio writes with the same
        // convention.
        if ((gpioDir & bitMask(gpioId)) != 0) {
            dir = GPIO_DIR.OUT;
        } else {
            dir = GPIO_DIR.IN;
        }
        if ((gpioVal & bitMask(gpioId)) != 0) {
            value = GPIO_VALUE.HIGH;
        } else {
            value = GPIO_VALUE.LOW;
        }

        return new GPIO_Status(gpioId, enable, dir, value);
    }

    /**
     * Builds one GPIO_Status for each index 0 to gpioCount - 1 from a single readAllStatus call.
     * gpioCount is not checked against the model. An index the model doesn't map reads as
     * disabled, IN and LOW, and so do indexes 16 to 31, because bitMask gives them a zero mask. A
     * count of 0 or less gives an empty list.
     */
    public static List<GPIO_Status> getAllGpioStatus(UartPort uartPort, int gpioCount) throws GPIOException {
        /*获取当前芯片类型*/
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }

        GPIO_All_Status gpioAllStatus = readAllStatus(uartPort, chipType);
        short gpioEn = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();

        log("#3 Enable->" + shortToBinary(gpioEn));
        log("#3 gpioDir->" + shortToBinary(gpioDir));
        log("#3 gpioVal->" + shortToBinary(gpioVal));

        List<GPIO_Status> allGpioStatusList = new ArrayList<>();
        for (int i = 0; i < gpioCount; i++) {
            boolean enable = false;
            GPIO_DIR dir;
            GPIO_VALUE value;
            if ((gpioEn & bitMask(i)) != 0) {
                enable = true;
            }
            if ((gpioDir & bitMask(i)) != 0) {
                dir = GPIO_DIR.OUT;
            } else {
                dir = GPIO_DIR.IN;
            }
            if ((gpioVal & bitMask(i)) != 0) {
                value = GPIO_VALUE.HIGH;
            } else {
                value = GPIO_VALUE.LOW;
            }
            allGpioStatusList.add(new GPIO_Status(i, enable, dir, value));
        }
        return allGpioStatusList;
    }

    /**
     * Changes the level of one output pin. After the index check, CH344L and CH344Q go to
     * GpioUartChip. For other models the pin must read as enabled and OUT, or GPIOException is
     * thrown before anything is written. Transfer failures give false instead of an exception.
     */
    public static boolean setGpioValue(UartPort uartPort, int gpioId, @NonNull GPIO_VALUE value) throws GPIOException {
        /*获取当前芯片类型*/
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioId < 0 || gpioId >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }

        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUartChip.setPinValue(uartPort, gpioId, value);
        }
        // The full masks are needed for the enable and direction checks and for the current level
        // mask. writeGpioValue re-reads the raw bytes on its own.
        GPIO_All_Status gpioAllStatus = readAllStatus(uartPort, chipType);
        short gpioEn = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();
        short newGpioVal;

        // The check uses the logical masks, so a pin the model does not map reads as disabled and
        // throws here.
        if ((gpioEn & bitMask(gpioId)) == 0) {
            throw new GPIOException("this gpio isn't enabled");
        }

        if ((gpioDir & bitMask(gpioId)) == 0) {
            throw new GPIOException("this gpio's dir isn't out");
        }
        // Only bit gpioId changes. Example: gpioVal 0x0005 with gpioId 2 and LOW gives 0x0001;
        // with gpioId 1 and HIGH it gives 0x0007.
        if (value == GPIO_VALUE.HIGH) {
            newGpioVal = (short) (gpioVal | bitMask(gpioId));
        } else {
            newGpioVal = (short) (gpioVal & ~bitMask(gpioId));
        }

        // (short)(1 << gpioId) equals bitMask(gpioId). writeGpioValue acts only on the bits
        // selected by this mask and ignores the rest of newGpioVal.
        return writeGpioValue(uartPort, chipType, (short) (1 << gpioId), newGpioVal);
    }

    /**
     * Sets the enable and direction of one pin from the current state. The new masks differ from
     * the current ones only at bit gpioId. writeGpioConfig writes every mapped pin from them, so
     * the other pins are rewritten with the state just read. Level bits pass through as read.
     */
    public static boolean configureGpio(UartPort uartPort, int gpioId, boolean enable, @NonNull GPIO_DIR dir) throws GPIOException {
        /*获取当前芯片类型*/
        ChipModel chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioId < 0 || gpioId >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUartChip.configurePin(uartPort, gpioId, enable, dir);
        }
        // The complete current masks are required because writeGpioConfig rewrites every mapped
        // pin, not just gpioId.
        GPIO_All_Status gpioAllStatus = readAllStatus(uartPort, chipType);
        short gpioEn = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();
        log("#1 Enable->" + shortToBinary(gpioEn));
        log("#1 gpioDir->" + shortToBinary(gpioDir));
        log("#1 gpioVal->" + shortToBinary(gpioVal));


        // Example: gpioEn 0x0003 with gpioId 1 and enable false gives 0x0001. With gpioId 4 and
        // enable true it gives 0x0013.
        short newGpioEn;
        if (enable) {
            newGpioEn = (short) (gpioEn | bitMask(gpioId));
        } else {
            newGpioEn = (short) (gpioEn & ~bitMask(gpioId));
        }

        short newGpioDir;
        // Direction is updated even when enable is false. writeGpioConfig copies direction only
        // for enabled pins, so a disabled pin keeps its raw direction bit as read.
        if (dir == GPIO_DIR.OUT) {
            newGpioDir = (short) (gpioDir | bitMask(gpioId));
        } else {
            newGpioDir = (short) (gpioDir & ~bitMask(gpioId));
        }

        log("#2 Enable->" + shortToBinary(newGpioEn));
        log("#2 gpioDir->" + shortToBinary(newGpioDir));
        log("#2 gpioVal->" + shortToBinary(gpioVal));

        // Returns false, without throwing, when a control transfer fails.
        return writeGpioConfig(uartPort, chipType, newGpioEn, newGpioDir);
    }

    /**
     * Turns logical enable and direction masks back into the raw A, B and C bytes. The raw bytes
     * are re-read first, so bits that belong to no mapped pin keep their chip values. An enabled
     * pin sets its raw enable bit and copies its direction bit. A disabled pin clears its raw
     * enable bit and leaves its direction bit untouched.
     */
    private static boolean writeGpioConfig(UartPort uartPort, ChipModel chipType, short gpioEn, short gpioDir) throws GPIOException {
        byte[] data = new byte[8];
        // A failed read returns false before either write is sent.
        int len = ChipControl.controlRead(uartPort, GPIO_ENABLE_STATUS_CMD, 0x0, 0, data);
        if (len < 0) {
            return false;
        }
        byte gpioEn0 = data[0];
        byte gpioEn1 = data[1];
        byte gpioEn2 = data[2];

        // The same buffer is reused; the enable bytes were already copied into locals, so
        // overwriting it here loses nothing.
        len = ChipControl.controlRead(uartPort, GPIO_INFO_CMD, 0x0, 0, data);
        if (len < 0) {
            return false;
        }
        byte gpioDir0 = data[0];
        byte gpioDir1 = data[1];
        byte gpioDir2 = data[2];
        byte gpioVal0 = data[3];
        byte gpioVal1 = data[4];
        byte gpioVal2 = data[5];
        log("#4 enableA->" + byteToBinary(gpioEn0));
        log("#4 enableB->" + byteToBinary(gpioEn1));
        log("#4 enableC->" + byteToBinary(gpioEn2));
        log("#4 dirA->" + byteToBinary(gpioDir0));
        log("#4 dirB->" + byteToBinary(gpioDir1));
        log("#4 dirC->" + byteToBinary(gpioDir2));
        log("#4 valA->" + byteToBinary(gpioVal0));
        log("#4 valB->" + byteToBinary(gpioVal1));
        log("#4 valC->" + byteToBinary(gpioVal2));
        // This pin-to-bit table matches the ones in readGpioInputs, readAllStatus and
        // writeGpioValue, and a change to one must be made in all four. Example: gpioEn 0x0001 and
        // gpioDir 0x0001 set bit 3 of gpioEn1 and of gpioDir1. A clear gpioEn bit 1 clears bit 5
        // of gpioEn1 only.
        if (chipType == ChipModel.CHIP_CH9102X) {
            if ((gpioEn & bitMask(0)) != 0) {
                gpioEn1 |= bitMask(3);
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDir1 |= bitMask(3);
                } else {
                    // Compound assignment narrows the int back to byte without a cast. ~bitMask(3)
                    // is 0xFFFFFFF7, so only bit 3 is cleared.
                    gpioDir1 &= ~bitMask(3);
                }
            } else {
                gpioEn1 &= ~bitMask(3);
            }
            if ((gpioEn & bitMask(1)) != 0) {
                gpioEn1 |= bitMask(5);
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDir1 |= bitMask(5);
                } else {
                    gpioDir1 &= ~bitMask(5);
                }
            } else {
                gpioEn1 &= ~bitMask(5);
            }
            if ((gpioEn & bitMask(2)) != 0) {
                gpioEn1 |= bitMask(1);
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDir1 |= bitMask(1);
                } else {
                    gpioDir1 &= ~bitMask(1);
                }
            } else {
                gpioEn1 &= ~bitMask(1);
            }
            if ((gpioEn & bitMask(3)) != 0) {
                gpioEn1 |= bitMask(7);
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDir1 |= bitMask(7);
                } else {
                    gpioDir1 &= ~bitMask(7);
                }
            } else {
                gpioEn1 &= ~bitMask(7);
            }
            // Pin 5 is the only CH9102X pin in byte C, so it changes gpioEn2 and gpioDir2, which
            // go out in the second write.
            if ((gpioEn & bitMask(5)) != 0) {
                gpioEn2 |= bitMask(0);
                if ((gpioDir & bitMask(5)) != 0) {
                    gpioDir2 |= bitMask(0);
                } else {
                    gpioDir2 &= ~bitMask(0);
                }
            } else {
                gpioEn2 &= ~bitMask(0);
            }
            if ((gpioEn & bitMask(6)) != 0) {
                gpioEn1 |= bitMask(2);
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDir1 |= bitMask(2);
                } else {
                    gpioDir1 &= ~bitMask(2);
                }
            } else {
                gpioEn1 &= ~bitMask(2);
            }
        } else if (chipType == ChipModel.CHIP_CH9102F) {
            if ((gpioEn & bitMask(0)) != 0) {
                gpioEn1 |= bitMask(1);
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDir1 |= bitMask(1);
                } else {
                    gpioDir1 &= ~bitMask(1);
                }
            } else {
                gpioEn1 &= ~bitMask(1);
            }
            if ((gpioEn & bitMask(1)) != 0) {
                gpioEn1 |= bitMask(7);
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDir1 |= bitMask(7);
                } else {
                    gpioDir1 &= ~bitMask(7);
                }
            } else {
                gpioEn1 &= ~bitMask(7);
            }
            if ((gpioEn & bitMask(2)) != 0) {
                gpioEn1 |= bitMask(4);
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDir1 |= bitMask(4);
                } else {
                    gpioDir1 &= ~bitMask(4);
                }
            } else {
                gpioEn1 &= ~bitMask(4);
            }
            if ((gpioEn & bitMask(3)) != 0) {
                gpioEn1 |= bitMask(6);
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDir1 |= bitMask(6);
                } else {
                    gpioDir1 &= ~bitMask(6);
                }
            } else {
                gpioEn1 &= ~bitMask(6);
            }
            if ((gpioEn & bitMask(4)) != 0) {
                gpioEn1 |= bitMask(3);
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDir1 |= bitMask(3);
                } else {
                    gpioDir1 &= ~bitMask(3);
                }
            } else {
                gpioEn1 &= ~bitMask(3);
            }
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            if ((gpioEn & bitMask(0)) != 0) {
                gpioEn0 |= bitMask(3);
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDir0 |= bitMask(3);
                } else {
                    gpioDir0 &= ~bitMask(3);
                }
            } else {
                gpioEn0 &= ~bitMask(3);
            }

            if ((gpioEn & bitMask(1)) != 0) {
                gpioEn0 |= bitMask(2);
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDir0 |= bitMask(2);
                } else {
                    gpioDir0 &= ~bitMask(2);
                }
            } else {
                gpioEn0 &= ~bitMask(2);
            }

            if ((gpioEn & bitMask(2)) != 0) {
                gpioEn2 |= bitMask(2);
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDir2 |= bitMask(2);
                } else {
                    gpioDir2 &= ~bitMask(2);
                }
            } else {
                gpioEn2 &= ~bitMask(2);
            }

            if ((gpioEn & bitMask(3)) != 0) {
                gpioEn1 |= bitMask(6);
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDir1 |= bitMask(6);
                } else {
                    gpioDir1 &= ~bitMask(6);
                }
            } else {
                gpioEn1 &= ~bitMask(6);
            }

            if ((gpioEn & bitMask(4)) != 0) {
                gpioEn0 |= bitMask(0);
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDir0 |= bitMask(0);
                } else {
                    gpioDir0 &= ~bitMask(0);
                }
            } else {
                gpioEn0 &= ~bitMask(0);
            }

            if ((gpioEn & bitMask(5)) != 0) {
                gpioEn0 |= bitMask(6);
                if ((gpioDir & bitMask(5)) != 0) {
                    gpioDir0 |= bitMask(6);
                } else {
                    gpioDir0 &= ~bitMask(6);
                }
            } else {
                gpioEn0 &= ~bitMask(6);
            }

            if ((gpioEn & bitMask(6)) != 0) {
                gpioEn1 |= bitMask(3);
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDir1 |= bitMask(3);
                } else {
                    gpioDir1 &= ~bitMask(3);
                }
            } else {
                gpioEn1 &= ~bitMask(3);
            }

            if ((gpioEn & bitMask(7)) != 0) {
                gpioEn1 |= bitMask(5);
                if ((gpioDir & bitMask(7)) != 0) {
                    gpioDir1 |= bitMask(5);
                } else {
                    gpioDir1 &= ~bitMask(5);
                }
            } else {
                gpioEn1 &= ~bitMask(5);
            }

            if ((gpioEn & bitMask(8)) != 0) {
                gpioEn2 |= bitMask(0);
                if ((gpioDir & bitMask(8)) != 0) {
                    gpioDir2 |= bitMask(0);
                } else {
                    gpioDir2 &= ~bitMask(0);
                }
            } else {
                gpioEn2 &= ~bitMask(0);
            }

            if ((gpioEn & bitMask(9)) != 0) {
                gpioEn1 |= bitMask(2);
                if ((gpioDir & bitMask(9)) != 0) {
                    gpioDir1 |= bitMask(2);
                } else {
                    gpioDir1 &= ~bitMask(2);
                }
            } else {
                gpioEn1 &= ~bitMask(2);
            }

            if ((gpioEn & bitMask(10)) != 0) {
                gpioEn0 |= bitMask(5);
                if ((gpioDir & bitMask(10)) != 0) {
                    gpioDir0 |= bitMask(5);
                } else {
                    gpioDir0 &= ~bitMask(5);
                }
            } else {
                gpioEn0 &= ~bitMask(5);
            }

            if ((gpioEn & bitMask(11)) != 0) {
                gpioEn1 |= bitMask(4);
                if ((gpioDir & bitMask(11)) != 0) {
                    gpioDir1 |= bitMask(4);
                } else {
                    gpioDir1 &= ~bitMask(4);
                }
            } else {
                gpioEn1 &= ~bitMask(4);
            }
        } else if (chipType == ChipModel.CHIP_CH9101UH) {
            if ((gpioEn & bitMask(0)) != 0) {
                gpioEn2 |= bitMask(2);
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDir2 |= bitMask(2);
                } else {
                    gpioDir2 &= ~bitMask(2);
                }
            } else {
                gpioEn2 &= ~bitMask(2);
            }

            if ((gpioEn & bitMask(1)) != 0) {
                gpioEn2 |= bitMask(3);
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDir2 |= bitMask(3);
                } else {
                    gpioDir2 &= ~bitMask(3);
                }
            } else {
                gpioEn2 &= ~bitMask(3);
            }

            if ((gpioEn & bitMask(2)) != 0) {
                gpioEn0 |= bitMask(3);
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDir0 |= bitMask(3);
                } else {
                    gpioDir0 &= ~bitMask(3);
                }
            } else {
                gpioEn0 &= ~bitMask(3);
            }

            if ((gpioEn & bitMask(3)) != 0) {
                gpioEn0 |= bitMask(2);
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDir0 |= bitMask(2);
                } else {
                    gpioDir0 &= ~bitMask(2);
                }
            } else {
                gpioEn0 &= ~bitMask(2);
            }

            if ((gpioEn & bitMask(4)) != 0) {
                gpioEn0 |= bitMask(5);
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDir0 |= bitMask(5);
                } else {
                    gpioDir0 &= ~bitMask(5);
                }
            } else {
                gpioEn0 &= ~bitMask(5);
            }
            if ((gpioEn & bitMask(6)) != 0) {
                gpioEn1 |= bitMask(4);
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDir1 |= bitMask(4);
                } else {
                    gpioDir1 &= ~bitMask(4);
                }
            } else {
                gpioEn1 &= ~bitMask(4);
            }
        }
        log("#5 enableA->" + byteToBinary(gpioEn0));
        log("#5 enableB->" + byteToBinary(gpioEn1));
        log("#5 enableC->" + byteToBinary(gpioEn2));
        log("#5 dirA->" + byteToBinary(gpioDir0));
        log("#5 dirB->" + byteToBinary(gpioDir1));
        log("#5 dirC->" + byteToBinary(gpioDir2));
        log("#5 valA->" + byteToBinary(gpioVal0));
        log("#5 valB->" + byteToBinary(gpioVal1));
        log("#5 valC->" + byteToBinary(gpioVal2));

        // The first write carries groups A and B, each as enable in the low byte and direction in
        // the high byte. The & 0xFF stops sign extension; without it, a direction byte of 0x80
        // (-128) shifted left by 8 would set every upper bit. Example: gpioEn0 0x08 with gpioDir0
        // 0x08 gives 0x0808.
        int ret = ChipControl.controlWriteTimeout(uartPort, GPIO_SET_WRITE_CMD, (gpioEn0 & 0xFF) | ((gpioDir0 & 0xFF) << 8)
                , (gpioEn1 & 0xFF) | ((gpioDir1 & 0xFF) << 8), 2000);
        if (ret < 0) {
            return false;
        }
        // Group C is sent only after the first write succeeded. If this write fails, A and B have
        // already been sent and the method still returns false.
        ret = ChipControl.controlWriteTimeout(uartPort, GPIO_VALUE_WRITE_CMD, (gpioDir2 & 0xFF) | ((gpioVal2 & 0xFF) << 8)
                , (gpioEn2 & 0xFF), 2000);
        if (ret < 0) {
            return false;
        }

        return true;
    }

    /**
     * Produces the logical enable, direction and level masks. For CH344L and CH344Q it returns
     * GpioUartChip's result. For the other models, two control reads fill the raw bytes and each
     * mapped raw bit is copied to its logical position. Unlike the write helpers, a failed read
     * throws GPIOException. A model with no branch below gets three zero masks.
     */
    private static GPIO_All_Status readAllStatus(UartPort uartPort, ChipModel chipType) throws GPIOException {
        short gpioEn;
        short gpioDir;
        short gpioVal;
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUartChip.getAllStatus(uartPort);
        }
        byte[] data = new byte[8];
        int ret = ChipControl.controlRead(uartPort, GPIO_ENABLE_STATUS_CMD, 0x0, 0, data);
        if (ret < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        byte gpioEn_A = data[0];
        byte gpioEn_B = data[1];
        byte gpioEn_C = data[2];

        ret = ChipControl.controlRead(uartPort, GPIO_INFO_CMD, 0x0, 0, data);
        if (ret < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }

        byte gpioDir_A = data[0];
        byte gpioDir_B = data[1];
        byte gpioDir_C = data[2];
        byte gpioVal_A = data[3];
        byte gpioVal_B = data[4];
        byte gpioVal_C = data[5];
        // All three masks start at 0, so a pin without a raw bit reads as disabled, IN and LOW.
        gpioEn = 0;
        gpioDir = 0;
        gpioVal = 0;
        // Enable, direction and level use identical bit positions, one raw bit per pin. Example:
        // gpioEn_B 0x88, which has bits 3 and 7 set, gives gpioEn 0x0009 (pins 0 and 3 enabled).
        if (chipType == ChipModel.CHIP_CH9102X) {
            if ((gpioEn_B & bitMask(3)) != 0) {
                gpioEn |= bitMask(0);
            }
            if ((gpioEn_B & bitMask(5)) != 0) {
                gpioEn |= bitMask(1);
            }
            if ((gpioEn_B & bitMask(1)) != 0) {
                gpioEn |= bitMask(2);
            }
            if ((gpioEn_B & bitMask(7)) != 0) {
                gpioEn |= bitMask(3);
            }
            if ((gpioEn_C & bitMask(0)) != 0) {
                gpioEn |= bitMask(5);
            }
            if ((gpioEn_B & bitMask(2)) != 0) {
                gpioEn |= bitMask(6);
            }

            if ((gpioDir_B & bitMask(3)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDir_B & bitMask(5)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDir_B & bitMask(1)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDir_B & bitMask(7)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDir_C & bitMask(0)) != 0) {
                gpioDir |= bitMask(5);
            }
            if ((gpioDir_B & bitMask(2)) != 0) {
                gpioDir |= bitMask(6);
            }

            if ((gpioVal_B & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioVal_B & bitMask(5)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioVal_B & bitMask(1)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioVal_B & bitMask(7)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioVal_C & bitMask(0)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioVal_B & bitMask(2)) != 0) {
                gpioVal |= bitMask(6);
            }
        } else if (chipType == ChipModel.CHIP_CH9102F) {
            if ((gpioEn_B & bitMask(1)) != 0) {
                gpioEn |= bitMask(0);
            }
            if ((gpioEn_B & bitMask(7)) != 0) {
                gpioEn |= bitMask(1);
            }
            if ((gpioEn_B & bitMask(4)) != 0) {
                gpioEn |= bitMask(2);
            }
            if ((gpioEn_B & bitMask(6)) != 0) {
                gpioEn |= bitMask(3);
            }
            if ((gpioEn_B & bitMask(3)) != 0) {
                gpioEn |= bitMask(4);
            }

            if ((gpioDir_B & bitMask(1)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDir_B & bitMask(7)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDir_B & bitMask(4)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDir_B & bitMask(6)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDir_B & bitMask(3)) != 0) {
                gpioDir |= bitMask(4);
            }

            if ((gpioVal_B & bitMask(1)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioVal_B & bitMask(7)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioVal_B & bitMask(4)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioVal_B & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioVal_B & bitMask(3)) != 0) {
                gpioVal |= bitMask(4);
            }
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            if ((gpioEn_A & bitMask(3)) != 0) {
                gpioEn |= bitMask(0);
            }
            if ((gpioEn_A & bitMask(2)) != 0) {
                gpioEn |= bitMask(1);
            }
            if ((gpioEn_C & bitMask(2)) != 0) {
                gpioEn |= bitMask(2);
            }
            if ((gpioEn_B & bitMask(6)) != 0) {
                gpioEn |= bitMask(3);
            }
            if ((gpioEn_A & bitMask(0)) != 0) {
                gpioEn |= bitMask(4);
            }
            if ((gpioEn_A & bitMask(6)) != 0) {
                gpioEn |= bitMask(5);
            }
            if ((gpioEn_B & bitMask(3)) != 0) {
                gpioEn |= bitMask(6);
            }
            if ((gpioEn_B & bitMask(5)) != 0) {
                gpioEn |= bitMask(7);
            }
            if ((gpioEn_C & bitMask(0)) != 0) {
                gpioEn |= bitMask(8);
            }
            if ((gpioEn_B & bitMask(2)) != 0) {
                gpioEn |= bitMask(9);
            }
            if ((gpioEn_A & bitMask(5)) != 0) {
                gpioEn |= bitMask(10);
            }
            if ((gpioEn_B & bitMask(4)) != 0) {
                gpioEn |= bitMask(11);
            }

            if ((gpioDir_A & bitMask(3)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDir_A & bitMask(2)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDir_C & bitMask(2)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDir_B & bitMask(6)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDir_A & bitMask(0)) != 0) {
                gpioDir |= bitMask(4);
            }
            if ((gpioDir_A & bitMask(6)) != 0) {
                gpioDir |= bitMask(5);
            }
            if ((gpioDir_B & bitMask(3)) != 0) {
                gpioDir |= bitMask(6);
            }
            if ((gpioDir_B & bitMask(5)) != 0) {
                gpioDir |= bitMask(7);
            }
            if ((gpioDir_C & bitMask(0)) != 0) {
                gpioDir |= bitMask(8);
            }
            if ((gpioDir_B & bitMask(2)) != 0) {
                gpioDir |= bitMask(9);
            }
            if ((gpioDir_A & bitMask(5)) != 0) {
                gpioDir |= bitMask(10);
            }
            if ((gpioDir_B & bitMask(4)) != 0) {
                gpioDir |= bitMask(11);
            }


            if ((gpioVal_A & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioVal_A & bitMask(2)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioVal_C & bitMask(2)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioVal_B & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioVal_A & bitMask(0)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioVal_A & bitMask(6)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioVal_B & bitMask(3)) != 0) {
                gpioVal |= bitMask(6);
            }
            if ((gpioVal_B & bitMask(5)) != 0) {
                gpioVal |= bitMask(7);
            }
            if ((gpioVal_C & bitMask(0)) != 0) {
                gpioVal |= bitMask(8);
            }
            if ((gpioVal_B & bitMask(2)) != 0) {
                gpioVal |= bitMask(9);
            }
            if ((gpioVal_A & bitMask(5)) != 0) {
                gpioVal |= bitMask(10);
            }
            if ((gpioVal_B & bitMask(4)) != 0) {
                gpioVal |= bitMask(11);
            }
        } else if (chipType == ChipModel.CHIP_CH9101UH) {
            if ((gpioEn_C & bitMask(2)) != 0) {
                gpioEn |= bitMask(0);
            }
            if ((gpioEn_C & bitMask(3)) != 0) {
                gpioEn |= bitMask(1);
            }

            if ((gpioEn_A & bitMask(3)) != 0) {
                gpioEn |= bitMask(2);
            }
            if ((gpioEn_A & bitMask(2)) != 0) {
                gpioEn |= bitMask(3);
            }
            if ((gpioEn_A & bitMask(5)) != 0) {
                gpioEn |= bitMask(4);
            }
            if ((gpioEn_B & bitMask(4)) != 0) {
                gpioEn |= bitMask(6);
            }

            if ((gpioDir_C & bitMask(2)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDir_C & bitMask(3)) != 0) {
                gpioDir |= bitMask(1);
            }

            if ((gpioDir_A & bitMask(3)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDir_A & bitMask(2)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDir_A & bitMask(5)) != 0) {
                gpioDir |= bitMask(4);
            }
            if ((gpioDir_B & bitMask(4)) != 0) {
                gpioDir |= bitMask(6);
            }

            if ((gpioVal_C & bitMask(2)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioVal_C & bitMask(3)) != 0) {
                gpioVal |= bitMask(1);
            }

            if ((gpioVal_A & bitMask(3)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioVal_A & bitMask(2)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioVal_A & bitMask(5)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioVal_B & bitMask(4)) != 0) {
                gpioVal |= bitMask(6);
            }
        }

        return new GPIO_All_Status(gpioEn, gpioDir, gpioVal);
    }



    /**
     * Here gpioSetMask selects the logical pins to drive; it is not an enable state. gpioVal holds
     * the wanted levels at the same bit positions. The current enable, direction and level bytes
     * are read from the chip first so the write carries every unselected bit over unchanged.
     */
    private static boolean writeGpioValue(UartPort uartPort, ChipModel chipType, short gpioSetMask, short gpioVal) throws GPIOException {
        byte[] data = new byte[8];
        // These collect the raw bits that are actually driven. They start at 0, so a skipped pin
        // leaves no mark.
        byte bitA = 0;
        byte bitB = 0;
        byte bitC = 0;
        // Read failures return false instead of throwing, as in writeGpioConfig.
        int ret = ChipControl.controlRead(uartPort, GPIO_ENABLE_STATUS_CMD, 0x0, 0, data);
        if (ret < 0) {
            return false;
        }
        byte enableA = data[0];
        byte enableB = data[1];
        byte enableC = data[2];

        ret = ChipControl.controlRead(uartPort, GPIO_INFO_CMD, 0x0, 0, data);
        if (ret < 0) {
            return false;
        }
        byte dirA = data[0];
        byte dirB = data[1];
        byte dirC = data[2];
        byte valA = data[3];
        byte valB = data[4];
        byte valC = data[5];
        log("#6 enableA->" + byteToBinary(enableA));
        log("#6 enableB->" + byteToBinary(enableB));
        log("#6 enableC->" + byteToBinary(enableC));
        log("#6 dirA->" + byteToBinary(dirA));
        log("#6 dirB->" + byteToBinary(dirB));
        log("#6 dirC->" + byteToBinary(dirC));
        log("#6 valA->" + byteToBinary(valA));
        log("#6 valB->" + byteToBinary(valB));
        log("#6 valC->" + byteToBinary(valC));

        // A selected pin is written only if the chip reports it enabled and OUT; otherwise it is
        // skipped silently and its raw level stays as read. Example: gpioSetMask 0x0001 and
        // gpioVal 0x0000, with bit 3 set in enableB and dirB, gives bitB 0x08 and clears bit 3 of
        // valB.
        if (chipType == ChipModel.CHIP_CH9102X) {
            if ((gpioSetMask & bitMask(0)) != 0) {
                if ((enableB & bitMask(3)) != 0) {
                    if ((dirB & bitMask(3)) != 0) {
                        bitB |= bitMask(3);
                        if ((gpioVal & bitMask(0)) != 0) {
                            valB |= bitMask(3);
                        } else {
                            valB &= ~bitMask(3);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(1)) != 0) {
                if ((enableB & bitMask(5)) != 0) {
                    if ((dirB & bitMask(5)) != 0) {
                        bitB |= bitMask(5);
                        if ((gpioVal & bitMask(1)) != 0) {
                            valB |= bitMask(5);
                        } else {
                            valB &= ~bitMask(5);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(2)) != 0) {
                if ((enableB & bitMask(1)) != 0) {
                    if ((dirB & bitMask(1)) != 0) {
                        bitB |= bitMask(1);
                        if ((gpioVal & bitMask(2)) != 0) {
                            valB |= bitMask(1);
                        } else {
                            valB &= ~bitMask(1);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(3)) != 0) {
                if ((enableB & bitMask(7)) != 0) {
                    if ((dirB & bitMask(7)) != 0) {
                        bitB |= bitMask(7);
                        if ((gpioVal & bitMask(3)) != 0) {
                            valB |= bitMask(7);
                        } else {
                            valB &= ~bitMask(7);
                        }
                    }
                }
            }
            // Pin 5's raw bit is in byte C, so it marks bitC and changes valC instead of the B
            // bytes.
            if ((gpioSetMask & bitMask(5)) != 0) {
                if ((enableC & bitMask(0)) != 0) {
                    if ((dirC & bitMask(0)) != 0) {
                        bitC |= bitMask(0);
                        if ((gpioVal & bitMask(5)) != 0) {
                            valC |= bitMask(0);
                        } else {
                            valC &= ~bitMask(0);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(6)) != 0) {
                if ((enableB & bitMask(2)) != 0) {
                    if ((dirB & bitMask(2)) != 0) {
                        bitB |= bitMask(2);
                        if ((gpioVal & bitMask(6)) != 0) {
                            valB |= bitMask(2);
                        } else {
                            valB &= ~bitMask(2);
                        }
                    }
                }
            }

        } else if (chipType == ChipModel.CHIP_CH9102F) {
            if ((gpioSetMask & bitMask(0)) != 0) {
                if ((enableB & bitMask(1)) != 0) {
                    if ((dirB & bitMask(1)) != 0) {
                        bitB |= bitMask(1);
                        if ((gpioVal & bitMask(0)) != 0) {
                            valB |= bitMask(1);
                        } else {
                            valB &= ~bitMask(1);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(1)) != 0) {
                if ((enableB & bitMask(7)) != 0) {
                    if ((dirB & bitMask(7)) != 0) {
                        bitB |= bitMask(7);
                        if ((gpioVal & bitMask(1)) != 0) {
                            valB |= bitMask(7);
                        } else {
                            valB &= ~bitMask(7);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(2)) != 0) {
                if ((enableB & bitMask(4)) != 0) {
                    if ((dirB & bitMask(4)) != 0) {
                        bitB |= bitMask(4);
                        if ((gpioVal & bitMask(2)) != 0) {
                            valB |= bitMask(4);
                        } else {
                            valB &= ~bitMask(4);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(3)) != 0) {
                if ((enableB & bitMask(6)) != 0) {
                    if ((dirB & bitMask(6)) != 0) {
                        bitB |= bitMask(6);
                        if ((gpioVal & bitMask(3)) != 0) {
                            valB |= bitMask(6);
                        } else {
                            valB &= ~bitMask(6);
                        }
                    }
                }
            }
            if ((gpioSetMask & bitMask(4)) != 0) {
                if ((enableB & bitMask(3)) != 0) {
                    if ((dirB & bitMask(3)) != 0) {
                        bitB |= bitMask(3);
                        if ((gpioVal & bitMask(4)) != 0) {
                            valB |= bitMask(3);
                        } else {
                            valB &= ~bitMask(3);
                        }
                    }
                }
            }
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            // Example: pin 8 selected and HIGH, with bit 0 set in enableC and dirC, gives bitC
            // 0x01 and sets bit 0 of valC, which travels in the second write.
            if ((gpioSetMask & bitMask(0)) != 0) {
                if ((enableA & bitMask(3)) != 0) {
                    if ((dirA & bitMask(3)) != 0) {
                        bitA |= bitMask(3);
                        if ((gpioVal & bitMask(0)) != 0) {
                            valA |= bitMask(3);
                        } else {
                            valA &= ~bitMask(3);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(1)) != 0) {
                if ((enableA & bitMask(2)) != 0) {
                    if ((dirA & bitMask(2)) != 0) {
                        bitA |= bitMask(2);
                        if ((gpioVal & bitMask(1)) != 0) {
                            valA |= bitMask(2);
                        } else {
                            valA &= ~bitMask(2);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(2)) != 0) {
                if ((enableC & bitMask(2)) != 0) {
                    if ((dirC & bitMask(2)) != 0) {
                        bitC |= bitMask(2);
                        if ((gpioVal & bitMask(2)) != 0) {
                            valC |= bitMask(2);
                        } else {
                            valC &= ~bitMask(2);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(3)) != 0) {
                if ((enableB & bitMask(6)) != 0) {
                    if ((dirB & bitMask(6)) != 0) {
                        bitB |= bitMask(6);
                        if ((gpioVal & bitMask(3)) != 0) {
                            valB |= bitMask(6);
                        } else {
                            valB &= ~bitMask(6);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(4)) != 0) {
                if ((enableA & bitMask(0)) != 0) {
                    if ((dirA & bitMask(0)) != 0) {
                        bitA |= bitMask(0);
                        if ((gpioVal & bitMask(4)) != 0) {
                            valA |= bitMask(0);
                        } else {
                            valA &= ~bitMask(0);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(5)) != 0) {
                if ((enableA & bitMask(6)) != 0) {
                    if ((dirA & bitMask(6)) != 0) {
                        bitA |= bitMask(6);
                        if ((gpioVal & bitMask(5)) != 0) {
                            valA |= bitMask(6);
                        } else {
                            valA &= ~bitMask(6);
                        }
                    }
                }
            }


            if ((gpioSetMask & bitMask(6)) != 0) {
                if ((enableB & bitMask(3)) != 0) {
                    if ((dirB & bitMask(3)) != 0) {
                        bitB |= bitMask(3);
                        if ((gpioVal & bitMask(6)) != 0) {
                            valB |= bitMask(3);
                        } else {
                            valB &= ~bitMask(3);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(7)) != 0) {
                if ((enableB & bitMask(5)) != 0) {
                    if ((dirB & bitMask(5)) != 0) {
                        bitB |= bitMask(5);
                        if ((gpioVal & bitMask(7)) != 0) {
                            valB |= bitMask(5);
                        } else {
                            valB &= ~bitMask(5);
                        }
                    }
                }
            }


            if ((gpioSetMask & bitMask(8)) != 0) {
                if ((enableC & bitMask(0)) != 0) {
                    if ((dirC & bitMask(0)) != 0) {
                        bitC |= bitMask(0);
                        if ((gpioVal & bitMask(8)) != 0) {
                            valC |= bitMask(0);
                        } else {
                            valC &= ~bitMask(0);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(9)) != 0) {
                if ((enableB & bitMask(2)) != 0) {
                    if ((dirB & bitMask(2)) != 0) {
                        bitB |= bitMask(2);
                        if ((gpioVal & bitMask(9)) != 0) {
                            valB |= bitMask(2);
                        } else {
                            valB &= ~bitMask(2);
                        }
                    }
                }
            }


            if ((gpioSetMask & bitMask(10)) != 0) {
                if ((enableA & bitMask(5)) != 0) {
                    if ((dirA & bitMask(5)) != 0) {
                        bitA |= bitMask(5);
                        if ((gpioVal & bitMask(10)) != 0) {
                            valA |= bitMask(5);
                        } else {
                            valA &= ~bitMask(5);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(11)) != 0) {
                if ((enableB & bitMask(4)) != 0) {
                    if ((dirB & bitMask(4)) != 0) {
                        bitB |= bitMask(4);
                        // The test is written the other way round from the other pins, but the
                        // outcome matches: a clear bit 11 clears raw bit 4, and a set bit sets it.
                        if ((gpioVal & bitMask(11)) == 0) {
                            valB &= ~bitMask(4);
                        } else {
                            valB |= bitMask(4);
                        }
                    }
                }
            }

        } else if (chipType == ChipModel.CHIP_CH9101UH) {
            if ((gpioSetMask & bitMask(0)) != 0) {
                if ((enableC & bitMask(2)) != 0) {
                    if ((dirC & bitMask(2)) != 0) {
                        bitC |= bitMask(2);
                        if ((gpioVal & bitMask(0)) != 0) {
                            valC |= bitMask(2);
                        } else {
                            valC &= ~bitMask(2);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(1)) != 0) {
                if ((enableC & bitMask(3)) != 0) {
                    if ((dirC & bitMask(3)) != 0) {
                        bitC |= bitMask(3);
                        if ((gpioVal & bitMask(1)) != 0) {
                            valC |= bitMask(3);
                        } else {
                            valC &= ~bitMask(3);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(2)) != 0) {
                if ((enableA & bitMask(3)) != 0) {
                    if ((dirA & bitMask(3)) != 0) {
                        bitA |= bitMask(3);
                        if ((gpioVal & bitMask(2)) != 0) {
                            valA |= bitMask(3);
                        } else {
                            valA &= ~bitMask(3);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(3)) != 0) {
                if ((enableA & bitMask(2)) != 0) {
                    if ((dirA & bitMask(2)) != 0) {
                        bitA |= bitMask(2);
                        if ((gpioVal & bitMask(3)) != 0) {
                            valA |= bitMask(2);
                        } else {
                            valA &= ~bitMask(2);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(4)) != 0) {
                if ((enableA & bitMask(5)) != 0) {
                    if ((dirA & bitMask(5)) != 0) {
                        bitA |= bitMask(5);
                        if ((gpioVal & bitMask(4)) != 0) {
                            valA |= bitMask(5);
                        } else {
                            valA &= ~bitMask(5);
                        }
                    }
                }
            }

            if ((gpioSetMask & bitMask(6)) != 0) {
                if ((enableB & bitMask(4)) != 0) {
                    if ((dirB & bitMask(4)) != 0) {
                        bitB |= bitMask(4);
                        if ((gpioVal & bitMask(6)) == 0) {
                            valB &= ~bitMask(4);
                        } else {
                            valB |= bitMask(4);
                        }
                    }
                }
            }
        }
        log("#7 bitA->" + byteToBinary(bitA));
        log("#7 bitB->" + byteToBinary(bitB));
        log("#7 bitC->" + byteToBinary(dirC));
        log("#7 valA->" + byteToBinary(valA));
        log("#7 valB->" + byteToBinary(valB));
        log("#7 valC->" + byteToBinary(valC));
        // Groups A and B go out as the driven-bit byte in the low half and the whole level byte in
        // the high half. Example: bitB 0x08 with valB 0x80 gives an index of 0x8008.
        ret = ChipControl.controlWriteTimeout(uartPort, GPIO_CLEAR_WRITE_CMD, (bitA & 0xFF) | ((valA & 0xFF) << 8)
                , (bitB & 0xFF) | ((valB & 0xFF) << 8), 2000);
        // If this write fails, the group C write is not attempted.
        if (ret < 0) {
            return false;
        }
        // Group C follows with direction C in the low byte and level C in the high byte, and
        // enable C as the index. All are as read except valC.
        ret = ChipControl.controlWriteTimeout(uartPort, GPIO_VALUE_WRITE_CMD, (dirC & 0xFF) | ((valC & 0xFF) << 8)
                , (enableC & 0xFF), 2000);
        if (ret < 0) {
            return false;
        }
        return true;
    }

    private static void log(String msg) {
    }

    /**
     * Renders a byte as exactly eight characters, most significant bit first. (byte)0x85, which is
     * -123, gives 10000101.
     */
    public static String byteToBinary(byte b) {
        int data = b & 0xFF; // Ensure unsigned byte if negative

        StringBuilder binaryStr = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // The shift amount 8 - 1 - i walks the tested bit from 7 down to 0.
            if ((data & (0x1 << (8 - 1 - i))) != 0) {
                binaryStr.append("1");
            } else {
                binaryStr.append("0");
            }
        }

        return binaryStr.toString();
    }

    /**
     * Renders sixteen characters, most significant bit first. (short)0x8001 gives
     * 1000000000000001, and bitMask(15) gives a 1 followed by fifteen zeros.
     */
    public static String shortToBinary(short s) {
        int data = s & 0xffff; // Ensure unsigned short if negative

        StringBuilder binaryStr = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if ((data & (0x1 << (16 - 1 - i))) != 0) {
                binaryStr.append("1");
            } else {
                binaryStr.append("0");
            }
        }

        return binaryStr.toString();
    }

}
