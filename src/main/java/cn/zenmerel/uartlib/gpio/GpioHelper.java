/*
 * Exposes a numbered-pin GPIO interface over several USB serial chip models, where bit i of a
 * short stands for logical pin i and the chip itself reports its pins as three per-port bytes (A,
 * B, C) for enable, direction and value. Reads go through readAllStatus, which issues two control
 * reads and remaps port bits into logical pin order for the detected ChipModel. Writes follow a
 * read-modify-write pattern: configureGpio and setGpioValue validate the pin, then writeGpioConfig
 * or writeGpioValue re-read the port bytes, patch only the requested bits and send two control
 * writes. CHIP_CH344L and CHIP_CH344Q bypass all of this and are handed to GpioUsbChip. Apart from
 * deviceCache, no state lives between calls, so every result reflects the device at the moment of
 * the transfer.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static members, so callers pass the UsbDeviceConnection and ChipInfo on every call
 * rather than creating an instance. Each port-remapping table appears several times: readAllStatus
 * and getGpioValueMask decode port bits into pin bits, while writeGpioConfig and writeGpioValue
 * encode pin bits back into port bits. A mapping change for a chip model must be made in all four
 * places, or reads and writes will disagree about which physical bit a pin index means.
 */
public class GpioHelper {

    static private int CMD_GPIO_ENABLE_FLAG = 0x5f;
    /**
     * Request codes passed as the second argument to UsbTransfer. Every port-level read uses
     * CMD_READ_GPIO_ENABLE and then CMD_READ_GPIO_INFO, in that order. writeGpioConfig sends
     * CMD_WRITE_GPIO_ENABLE_DIR, and writeGpioValue sends CMD_WRITE_GPIO_VALUE. Both then finish
     * with CMD_WRITE_GPIO_DIR_VAL for port C.
     */
    static private int CMD_WRITE_GPIO_VALUE = 0xab;
    static private int CMD_READ_GPIO_INFO = 0xa9;
    static private int CMD_READ_GPIO_ENABLE = 0xad;
    static private int CMD_WRITE_GPIO_ENABLE_DIR = 0xaa;
    static private int CMD_WRITE_GPIO_DIR_VAL = 0xac;

    /**
     * Static and therefore shared by every caller in the process. ConcurrentHashMap lets
     * removeDeviceCache run from any thread without extra locking. The only operation on it in
     * this class is removal.
     */
    private static ConcurrentHashMap<UsbDevice, ChipModel> deviceCache = new ConcurrentHashMap<>();


    /**
     * Returns enable, direction and value masks in logical pin order, with bit i meaning pin i.
     * For CH344L/CH344Q the masks come straight from GpioUsbChip. For other models, port bytes are
     * read and each mapped port bit is copied into its pin position. A negative return from either
     * control read becomes a GPIOException, so callers never receive a half-filled status. A chip
     * model that matches no branch below yields all-zero masks.
     */
    private static GPIO_All_Status readAllStatus(UsbDeviceConnection connection, ChipInfo chipInfo) throws GPIOException {
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUsbChip.getAllStatus(connection);
        }

        short gpioEnable, gpioDir, gpioVal;
        // One 8-byte buffer is reused for both reads. The enable bytes must be copied into locals
        // before the second read overwrites bytes[0..2].
        byte[] bytes = new byte[8];

        // get GPIO enable status
        int ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_ENABLE, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        // The enable read fills bytes[0], [1] and [2] with ports A, B and C. Any remaining bytes
        // are ignored.
        byte enableA = bytes[0];
        byte enableB = bytes[1];
        byte enableC = bytes[2];

        // get GPIO information
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_INFO, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        // The info read packs direction for ports A, B and C into bytes[0..2] and their levels
        // into bytes[3..5]. That is why the value bytes start at index 3.
        byte dirA = bytes[0];
        byte dirB = bytes[1];
        byte dirC = bytes[2];
        byte valA = bytes[3];
        byte valB = bytes[4];
        byte valC = bytes[5];

        // Starting from zero means a pin index with no port bit for this model, such as pin 4 on
        // CH9102X, always reads as disabled, input and low.
        gpioEnable = 0;
        gpioDir = 0;
        gpioVal = 0;

        // CH9102X uses only port B plus C0. The mapping is pin 0←B3, 1←B5, 2←B1, 3←B7, 5←C0, 6←B2,
        // and pin 4 has no source. For example, enableB = 0x28 has bits 3 and 5 set, so gpioEnable
        // becomes 0x0003 (pins 0 and 1).
        if (chipType == ChipModel.CHIP_CH9102X) {
            if ((enableB & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(0);
            }
            if ((enableB & gpioBitMask(5)) != 0) {
                gpioEnable |= gpioBitMask(1);
            }
            if ((enableB & gpioBitMask(1)) != 0) {
                gpioEnable |= gpioBitMask(2);
            }
            // Testing bit 7 still works even though a byte with bit 7 set is negative. After
            // promotion to int, (byte)0x80 is -128, and -128 & 0x80 = 0x80, which is non-zero.
            if ((enableB & gpioBitMask(7)) != 0) {
                gpioEnable |= gpioBitMask(3);
            }
            if ((enableC & gpioBitMask(0)) != 0) {
                gpioEnable |= gpioBitMask(5);
            }
            if ((enableB & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(6);
            }

            // The direction and value bytes go through exactly the same bit mapping as enable.
            // This keeps the three masks aligned pin for pin.
            if ((dirB & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(0);
            }
            if ((dirB & gpioBitMask(5)) != 0) {
                gpioDir |= gpioBitMask(1);
            }
            if ((dirB & gpioBitMask(1)) != 0) {
                gpioDir |= gpioBitMask(2);
            }
            if ((dirB & gpioBitMask(7)) != 0) {
                gpioDir |= gpioBitMask(3);
            }
            if ((dirC & gpioBitMask(0)) != 0) {
                gpioDir |= gpioBitMask(5);
            }
            if ((dirB & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(6);
            }

            if ((valB & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(0);
            }
            if ((valB & gpioBitMask(5)) != 0) {
                gpioVal |= gpioBitMask(1);
            }
            if ((valB & gpioBitMask(1)) != 0) {
                gpioVal |= gpioBitMask(2);
            }
            if ((valB & gpioBitMask(7)) != 0) {
                gpioVal |= gpioBitMask(3);
            }
            if ((valC & gpioBitMask(0)) != 0) {
                gpioVal |= gpioBitMask(5);
            }
            if ((valB & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(6);
            }
        } else if (chipType == ChipModel.CHIP_CH9102F)  {
            // CH9102F draws every pin from port B: pin 0←B1, 1←B7, 2←B4, 3←B6, 4←B3. For example,
            // valB = 0x82 sets pins 0 and 1, giving gpioVal 0x0003.
            if ((enableB & gpioBitMask(1)) != 0) {
                gpioEnable |= gpioBitMask(0);
            }
            if ((enableB & gpioBitMask(7)) != 0) {
                gpioEnable |= gpioBitMask(1);
            }
            if ((enableB & gpioBitMask(4)) != 0) {
                gpioEnable |= gpioBitMask(2);
            }
            if ((enableB & gpioBitMask(6)) != 0) {
                gpioEnable |= gpioBitMask(3);
            }
            if ((enableB & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(4);
            }

            if ((dirB & gpioBitMask(1)) != 0) {
                gpioDir |= gpioBitMask(0);
            }
            if ((dirB & gpioBitMask(7)) != 0) {
                gpioDir |= gpioBitMask(1);
            }
            if ((dirB & gpioBitMask(4)) != 0) {
                gpioDir |= gpioBitMask(2);
            }
            if ((dirB & gpioBitMask(6)) != 0) {
                gpioDir |= gpioBitMask(3);
            }
            if ((dirB & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(4);
            }

            if ((valB & gpioBitMask(1)) != 0) {
                gpioVal |= gpioBitMask(0);
            }
            if ((valB & gpioBitMask(7)) != 0) {
                gpioVal |= gpioBitMask(1);
            }
            if ((valB & gpioBitMask(4)) != 0) {
                gpioVal |= gpioBitMask(2);
            }
            if ((valB & gpioBitMask(6)) != 0) {
                gpioVal |= gpioBitMask(3);
            }
            if ((valB & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(4);
            }
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            // CH9103M spreads twelve pins over all three ports: 0←A3, 1←A2, 2←C2, 3←B6, 4←A0,
            // 5←A6, 6←B3, 7←B5, 8←C0, 9←B2, 10←A5, 11←B4. Bits up to 11 still fit comfortably in
            // the short masks.
            if ((enableA & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(0);
            }
            if ((enableA & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(1);
            }
            if ((enableC & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(2);
            }
            if ((enableB & gpioBitMask(6)) != 0) {
                gpioEnable |= gpioBitMask(3);
            }
            if ((enableA & gpioBitMask(0)) != 0) {
                gpioEnable |= gpioBitMask(4);
            }
            if ((enableA & gpioBitMask(6)) != 0) {
                gpioEnable |= gpioBitMask(5);
            }
            if ((enableB & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(6);
            }
            if ((enableB & gpioBitMask(5)) != 0) {
                gpioEnable |= gpioBitMask(7);
            }
            if ((enableC & gpioBitMask(0)) != 0) {
                gpioEnable |= gpioBitMask(8);
            }
            if ((enableB & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(9);
            }
            if ((enableA & gpioBitMask(5)) != 0) {
                gpioEnable |= gpioBitMask(10);
            }
            if ((enableB & gpioBitMask(4)) != 0) {
                gpioEnable |= gpioBitMask(11);
            }



            // Same twelve-pin mapping as the enable block, applied to the direction bytes.
            if ((dirA & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(0);
            }
            if ((dirA & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(1);
            }
            if ((dirC & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(2);
            }
            if ((dirB & gpioBitMask(6)) != 0) {
                gpioDir |= gpioBitMask(3);
            }
            if ((dirA & gpioBitMask(0)) != 0) {
                gpioDir |= gpioBitMask(4);
            }
            if ((dirA & gpioBitMask(6)) != 0) {
                gpioDir |= gpioBitMask(5);
            }
            if ((dirB & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(6);
            }
            if ((dirB & gpioBitMask(5)) != 0) {
                gpioDir |= gpioBitMask(7);
            }
            if ((dirC & gpioBitMask(0)) != 0) {
                gpioDir |= gpioBitMask(8);
            }
            if ((dirB & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(9);
            }
            if ((dirA & gpioBitMask(5)) != 0) {
                gpioDir |= gpioBitMask(10);
            }
            if ((dirB & gpioBitMask(4)) != 0) {
                gpioDir |= gpioBitMask(11);
            }

            // Same twelve-pin mapping, applied to the level bytes read from bytes[3..5].
            if ((valA & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(0);
            }
            if ((valA & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(1);
            }
            if ((valC & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(2);
            }
            if ((valB & gpioBitMask(6)) != 0) {
                gpioVal |= gpioBitMask(3);
            }
            if ((valA & gpioBitMask(0)) != 0) {
                gpioVal |= gpioBitMask(4);
            }
            if ((valA & gpioBitMask(6)) != 0) {
                gpioVal |= gpioBitMask(5);
            }
            if ((valB & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(6);
            }
            if ((valB & gpioBitMask(5)) != 0) {
                gpioVal |= gpioBitMask(7);
            }
            if ((valC & gpioBitMask(0)) != 0) {
                gpioVal |= gpioBitMask(8);
            }
            if ((valB & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(9);
            }
            if ((valA & gpioBitMask(5)) != 0) {
                gpioVal |= gpioBitMask(10);
            }
            if ((valB & gpioBitMask(4)) != 0) {
                gpioVal |= gpioBitMask(11);
            }

        } else if (chipType == ChipModel.CHIP_CH9101UH
                || chipType == ChipModel.CHIP_CH9101U
                || chipType == ChipModel.CHIP_CH9101H) {
            // CH9101UH, CH9101U and CH9101H share one mapping: pin 0←C2, 1←C3, 2←A3, 3←A2, 4←A5,
            // 6←B4. Pin 5 has no source and stays zero.
            if ((enableC & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(0);
            }
            if ((enableC & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(1);
            }
            if ((enableA & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(2);
            }
            if ((enableA & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(3);
            }
            if ((enableA & gpioBitMask(5)) != 0) {
                gpioEnable |= gpioBitMask(4);
            }
            if ((enableB & gpioBitMask(4)) != 0) {
                gpioEnable |= gpioBitMask(6);
            }

            if ((dirC & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(0);
            }
            if ((dirC & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(1);
            }
            if ((dirA & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(2);
            }
            if ((dirA & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(3);
            }
            if ((dirA & gpioBitMask(5)) != 0) {
                gpioDir |= gpioBitMask(4);
            }
            if ((dirB & gpioBitMask(4)) != 0) {
                gpioDir |= gpioBitMask(6);
            }

            if ((valC & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(0);
            }
            if ((valC & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(1);
            }
            if ((valA & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(2);
            }
            if ((valA & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(3);
            }
            if ((valA & gpioBitMask(5)) != 0) {
                gpioVal |= gpioBitMask(4);
            }
            if ((valB & gpioBitMask(4)) != 0) {
                gpioVal |= gpioBitMask(6);
            }
        } else if (chipType == ChipModel.CHIP_CH9101RY) {
            // CH9101RY maps four pins: 0←A3, 1←C3, 2←C2, 3←B4.
            if ((enableA & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(0);
            }
            if ((enableC & gpioBitMask(3)) != 0) {
                gpioEnable |= gpioBitMask(1);
            }
            if ((enableC & gpioBitMask(2)) != 0) {
                gpioEnable |= gpioBitMask(2);
            }
            if ((enableB & gpioBitMask(4)) != 0) {
                gpioEnable |= gpioBitMask(3);
            }

            if ((dirA & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(0);
            }
            if ((dirC & gpioBitMask(3)) != 0) {
                gpioDir |= gpioBitMask(1);
            }
            if ((dirC & gpioBitMask(2)) != 0) {
                gpioDir |= gpioBitMask(2);
            }
            if ((dirB & gpioBitMask(4)) != 0) {
                gpioDir |= gpioBitMask(3);
            }

            if ((valA & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(0);
            }
            if ((valC & gpioBitMask(3)) != 0) {
                gpioVal |= gpioBitMask(1);
            }
            if ((valC & gpioBitMask(2)) != 0) {
                gpioVal |= gpioBitMask(2);
            }
            if ((valB & gpioBitMask(4)) != 0) {
                gpioVal |= gpioBitMask(3);
            }
        }

        // The three shorts are wrapped in order: enable, direction, value. Callers unpack them
        // with getGPIOEnable, getGPIODir and getGPIOVal.
        return new GPIO_All_Status(gpioEnable, gpioDir, gpioVal);
    }


    private static void logDebug(String info) {
    }



    /**
     * 移除缓存中的设备
     */
    public static void removeDeviceCache(UsbDevice usbDevice) {
        // ConcurrentHashMap.remove throws NullPointerException for a null key. This guard turns a
        // null device into a no-op instead.
        if (usbDevice != null) {
            deviceCache.remove(usbDevice);
        }
    }

    /**
     * 配置GPIO: 是否启用、输入输出方向
     *
     * @param pinIndex 引脚编号
     * @param enable   是否启用引脚
     * @param dir      引脚方向
     */
    public static boolean configureGpio(UsbDeviceConnection connection, ChipInfo chipInfo,int pinIndex, boolean enable, @NonNull GPIO_DIR dir) throws GPIOException {
        // All three checks run before any USB traffic: a missing chip type, a model without GPIO
        // support, and a pin outside 0 to getGpioCount()-1. An invalid pin therefore never causes
        // a device read. For a 4-pin model, pinIndex 4 throws here.
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (pinIndex < 0 || pinIndex >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }


        // CH344L and CH344Q configure a single pin directly through GpioUsbChip. No masks are
        // built for these models.
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUsbChip.configurePin(connection,pinIndex, enable, dir);
        } else {
            // The whole current state is read first so the new masks start from the device's real
            // settings. Only the target pin's bits are flipped, and every other pin's enable and
            // direction bits go back unchanged.
            GPIO_All_Status status = readAllStatus(connection, chipInfo);
            short gpioEnable = status.getGPIOEnable();
            short gpioDir = status.getGPIODir();
            short gpioVal = status.getGPIOVal();

            logDebug("#1 Enable->" + shortToBinary(gpioEnable));
            logDebug("#1 gpioDir->" + shortToBinary(gpioDir));
            logDebug("#1 gpioVal->" + shortToBinary(gpioVal));

            // For example, with pinIndex 2 and gpioEnable 0x0001, the OR gives 0x0005. Disabling
            // instead clears bit 2 through the complement mask. The compound &= narrows the int
            // result back to short.
            if (enable) {
                gpioEnable |= gpioBitMask(pinIndex);
            } else {
                gpioEnable &= ~gpioBitMask(pinIndex);
            }

            // Any direction other than OUT clears the bit, meaning input. The direction bit is
            // updated even when disabling, but writeGpioConfig only copies direction for enabled
            // pins.
            if (dir == GPIO_DIR.OUT) {
                gpioDir |= gpioBitMask(pinIndex);
            } else {
                gpioDir &= ~gpioBitMask(pinIndex);
            }

            logDebug("#2 Enable->" + shortToBinary(gpioEnable));
            logDebug("#2 gpioDir->" + shortToBinary(gpioDir));
            logDebug("#2 gpioVal->" + shortToBinary(gpioVal));

            // Only enable and direction are passed on, and gpioVal is dropped. writeGpioConfig
            // re-reads the level bytes from the device itself and resends port C's levels as read.
            return writeGpioConfig(connection, chipType, gpioEnable, gpioDir);
        }
    }

    /**
     * Produces a single-bit short for a logical pin. Pins 0 to 14 give positive values, pin 15
     * gives 0x8000 (negative as a short but still a correct mask), and pin 16 or higher shifts
     * past the short and casts to 0. A zero mask makes every bit test false, so callers rely on
     * the pin-count checks to stay in range.
     */
    public static short gpioBitMask(int pinIndex) {
        return (short) (0x01 << pinIndex);
    }

    /**
     * 配置GPIO寄存器：配置 GPIO 的使能位和输入输出方向位
     */
    private static boolean writeGpioConfig(UsbDeviceConnection connection, ChipModel type, short gpioEnable, short gpioDirection) throws GPIOException {
        // Encodes logical enable and direction masks back into port bytes, in the inverse of
        // readAllStatus's mapping. The register bytes are read fresh from the device instead of
        // being taken from the caller. As a result, port bits that no pin maps to are written back
        // exactly as the chip reported them. Transfer failures are reported by returning false
        // rather than throwing, unlike readAllStatus.
        byte[] bytes = new byte[8];
        byte enableA, enableB, enableC;
        byte dirA, dirB, dirC;
        byte valA, valB, valC;
        int ret_val;


        // get GPIO enable status
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_ENABLE, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            return false;
        }
        // This again copies the enable bytes out before the second read reuses the same buffer.
        enableA = bytes[0];
        enableB = bytes[1];
        enableC = bytes[2];

        // get GPIO information
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_INFO, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            return false;
        }
        dirA = bytes[0];
        dirB = bytes[1];
        dirC = bytes[2];
        valA = bytes[3];
        valB = bytes[4];
        valC = bytes[5];


        logDebug("#4 enableA->" + byteToBinary(enableA));
        logDebug("#4 enableB->" + byteToBinary(enableB));
        logDebug("#4 enableC->" + byteToBinary(enableC));
        logDebug("#4 dirA->" + byteToBinary(dirA));
        logDebug("#4 dirB->" + byteToBinary(dirB));
        logDebug("#4 dirC->" + byteToBinary(dirC));
        logDebug("#4 valA->" + byteToBinary(valA));
        logDebug("#4 valB->" + byteToBinary(valB));
        logDebug("#4 valC->" + byteToBinary(valC));


        // For each mapped pin, an enabled pin sets its port enable bit and copies its direction
        // bit. A disabled pin clears only the enable bit and leaves that port's direction bit as
        // read. Pin 4 on CH9102X has no port bit, so requests for it change nothing.
        if (type == ChipModel.CHIP_CH9102X) {
            // 0 bit set with D3
            if ((gpioEnable & gpioBitMask(0)) != 0) {
                // For example, if gpioEnable has bit 0 set and gpioDirection has bit 0 set,
                // enableB and dirB both gain 0x08. Compound |= on a byte narrows the short mask
                // silently, and masks for port bits 0 to 7 always fit.
                enableB |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(0)) != 0) {
                    dirB |= gpioBitMask(3);
                } else {
                    dirB &= ~gpioBitMask(3);
                }
            } else {
                enableB &= ~gpioBitMask(3);
            }

            // 1 bit set with D5
            if ((gpioEnable & gpioBitMask(1)) != 0) {
                enableB |= gpioBitMask(5);
                if ((gpioDirection & gpioBitMask(1)) != 0) {
                    dirB |= gpioBitMask(5);
                } else {
                    dirB &= ~gpioBitMask(5);
                }
            } else {
                enableB &= ~gpioBitMask(5);
            }

            // 2 bit set with D1
            if ((gpioEnable & gpioBitMask(2)) != 0) {
                enableB |= gpioBitMask(1);
                if ((gpioDirection & gpioBitMask(2)) != 0) {
                    dirB |= gpioBitMask(1);
                } else {
                    dirB &= ~gpioBitMask(1);
                }
            } else {
                enableB &= ~gpioBitMask(1);
            }

            // 3 bit set with D7
            if ((gpioEnable & gpioBitMask(3)) != 0) {
                enableB |= gpioBitMask(7);
                if ((gpioDirection & gpioBitMask(3)) != 0) {
                    dirB |= gpioBitMask(7);
                } else {
                    dirB &= ~gpioBitMask(7);
                }
            } else {
                enableB &= ~gpioBitMask(7);
            }

            // 5 bit set with C0
            if ((gpioEnable & gpioBitMask(5)) != 0) {
                // Pin 5 is the only CH9102X pin on port C. Its changes travel in the second
                // control write, together with dirC and enableC.
                enableC |= gpioBitMask(0);
                if ((gpioDirection & gpioBitMask(5)) != 0) {
                    dirC |= gpioBitMask(0);
                } else {
                    dirC &= ~gpioBitMask(0);
                }
            } else {
                enableC &= ~gpioBitMask(0);
            }

            // 6 bit set with D2
            if ((gpioEnable & gpioBitMask(6)) != 0) {
                enableB |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(6)) != 0) {
                    dirB |= gpioBitMask(2);
                } else {
                    dirB &= ~gpioBitMask(2);
                }
            } else {
                enableB &= ~gpioBitMask(2);
            }
        }
        else if (type == ChipModel.CHIP_CH9102F) {
            // 0 bit set with D1
            if ((gpioEnable & gpioBitMask(0)) != 0) {
                // CH9102F writes only port B, so ports A and C are sent back exactly as read.
                enableB |= gpioBitMask(1);
                if ((gpioDirection & gpioBitMask(0)) != 0) {
                    dirB |= gpioBitMask(1);
                } else {
                    dirB &= ~gpioBitMask(1);
                }
            } else {
                enableB &= ~gpioBitMask(1);
            }

            // 1 bit set with D7
            if ((gpioEnable & gpioBitMask(1)) != 0) {
                enableB |= gpioBitMask(7);
                if ((gpioDirection & gpioBitMask(1)) != 0) {
                    dirB |= gpioBitMask(7);
                } else {
                    dirB &= ~gpioBitMask(7);
                }
            } else {
                enableB &= ~gpioBitMask(7);
            }

            // 2 bit set with D4
            if ((gpioEnable & gpioBitMask(2)) != 0) {
                enableB |= gpioBitMask(4);
                if ((gpioDirection & gpioBitMask(2)) != 0) {
                    dirB |= gpioBitMask(4);
                } else {
                    dirB &= ~gpioBitMask(4);
                }
            } else {
                enableB &= ~gpioBitMask(4);
            }

            // 3 bit set with D6
            if ((gpioEnable & gpioBitMask(3)) != 0) {
                enableB |= gpioBitMask(6);
                if ((gpioDirection & gpioBitMask(3)) != 0) {
                    dirB |= gpioBitMask(6);
                } else {
                    dirB &= ~gpioBitMask(6);
                }
            } else {
                enableB &= ~gpioBitMask(6);
            }

            // 4 bit set with D3
            if ((gpioEnable & gpioBitMask(4)) != 0) {
                enableB |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(4)) != 0) {
                    dirB |= gpioBitMask(3);
                } else {
                    dirB &= ~gpioBitMask(3);
                }
            } else {
                enableB &= ~gpioBitMask(3);
            }
        }
        else if (type == ChipModel.CHIP_CH9103M) {
            // 0 bit set with D3
            if ((gpioEnable & gpioBitMask(0)) != 0) {
                // CH9103M touches all three ports. Pins 2 and 8 land in port C, and pins 3, 6, 7,
                // 9 and 11 land in port B. The remaining pins land in port A.
                enableA |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(0)) != 0) {
                    dirA |= gpioBitMask(3);
                } else {
                    dirA &= ~gpioBitMask(3);
                }
            } else {
                enableA &= ~gpioBitMask(3);
            }

            // 1 bit set with D2
            if ((gpioEnable & gpioBitMask(1)) != 0) {
                enableA |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(1)) != 0) {
                    dirA |= gpioBitMask(2);
                } else {
                    dirA &= ~gpioBitMask(2);
                }
            } else {
                enableA &= ~gpioBitMask(2);
            }

            // 2 bit set with C2
            if ((gpioEnable & gpioBitMask(2)) != 0) {
                enableC |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(2)) != 0) {
                    dirC |= gpioBitMask(2);
                } else {
                    dirC &= ~gpioBitMask(2);
                }
            } else {
                enableC &= ~gpioBitMask(2);
            }

            // 3 bit set with D6
            if ((gpioEnable & gpioBitMask(3)) != 0) {
                enableB |= gpioBitMask(6);
                if ((gpioDirection & gpioBitMask(3)) != 0) {
                    dirB |= gpioBitMask(6);
                } else {
                    dirB &= ~gpioBitMask(6);
                }
            } else {
                enableB &= ~gpioBitMask(6);
            }

            // 4 bit set with D0
            if ((gpioEnable & gpioBitMask(4)) != 0) {
                enableA |= gpioBitMask(0);
                if ((gpioDirection & gpioBitMask(4)) != 0) {
                    dirA |= gpioBitMask(0);
                } else {
                    dirA &= ~gpioBitMask(0);
                }
            } else {
                enableA &= ~gpioBitMask(0);
            }

            // 5 bit set with D6
            if ((gpioEnable & gpioBitMask(5)) != 0) {
                enableA |= gpioBitMask(6);
                if ((gpioDirection & gpioBitMask(5)) != 0) {
                    dirA |= gpioBitMask(6);
                } else {
                    dirA &= ~gpioBitMask(6);
                }
            } else {
                enableA &= ~gpioBitMask(6);
            }

            // 6 bit set with D3
            if ((gpioEnable & gpioBitMask(6)) != 0) {
                enableB |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(6)) != 0) {
                    dirB |= gpioBitMask(3);
                } else {
                    dirB &= ~gpioBitMask(3);
                }
            } else {
                enableB &= ~gpioBitMask(3);
            }

            // 7 bit set with D5
            if ((gpioEnable & gpioBitMask(7)) != 0) {
                enableB |= gpioBitMask(5);
                if ((gpioDirection & gpioBitMask(7)) != 0) {
                    dirB |= gpioBitMask(5);
                } else {
                    dirB &= ~gpioBitMask(5);
                }
            } else {
                enableB &= ~gpioBitMask(5);
            }

            // 8 bit set with C0
            if ((gpioEnable & gpioBitMask(8)) != 0) {
                enableC |= gpioBitMask(0);
                if ((gpioDirection & gpioBitMask(8)) != 0) {
                    dirC |= gpioBitMask(0);
                } else {
                    dirC &= ~gpioBitMask(0);
                }
            } else {
                enableC &= ~gpioBitMask(0);
            }

            // 9 bit set with D2
            if ((gpioEnable & gpioBitMask(9)) != 0) {
                enableB |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(9)) != 0) {
                    dirB |= gpioBitMask(2);
                } else {
                    dirB &= ~gpioBitMask(2);
                }
            } else {
                enableB &= ~gpioBitMask(2);
            }

            // 10 bit set with D5
            if ((gpioEnable & gpioBitMask(10)) != 0) {
                enableA |= gpioBitMask(5);
                if ((gpioDirection & gpioBitMask(10)) != 0) {
                    dirA |= gpioBitMask(5);
                } else {
                    dirA &= ~gpioBitMask(5);
                }
            } else {
                enableA &= ~gpioBitMask(5);
            }

            // 11 bit set with D4
            if ((gpioEnable & gpioBitMask(11)) != 0) {
                enableB |= gpioBitMask(4);
                if ((gpioDirection & gpioBitMask(11)) != 0) {
                    dirB |= gpioBitMask(4);
                } else {
                    dirB &= ~gpioBitMask(4);
                }
            } else {
                enableB &= ~gpioBitMask(4);
            }
        }
        else if (type == ChipModel.CHIP_CH9101UH
                || type == ChipModel.CHIP_CH9101U
                || type == ChipModel.CHIP_CH9101H) {
            // 0 bit set with C2
            if ((gpioEnable & gpioBitMask(0)) != 0) {
                // CH9101UH, CH9101U and CH9101H place pins 0 and 1 on port C, pins 2 to 4 on port
                // A and pin 6 on port B. Logical pin 5 is not written.
                enableC |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(0)) != 0) {
                    dirC |= gpioBitMask(2);
                } else {
                    dirC &= ~gpioBitMask(2);
                }
            } else {
                enableC &= ~gpioBitMask(2);
            }

            // 1 bit set with C3
            if ((gpioEnable & gpioBitMask(1)) != 0) {
                enableC |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(1)) != 0) {
                    dirC |= gpioBitMask(3);
                } else {
                    dirC &= ~gpioBitMask(3);
                }
            } else {
                enableC &= ~gpioBitMask(3);
            }

            // 2 bit set with D3
            if ((gpioEnable & gpioBitMask(2)) != 0) {
                enableA |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(2)) != 0) {
                    dirA |= gpioBitMask(3);
                } else {
                    dirA &= ~gpioBitMask(3);
                }
            } else {
                enableA &= ~gpioBitMask(3);
            }

            // 3 bit set with D2
            if ((gpioEnable & gpioBitMask(3)) != 0) {
                enableA |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(3)) != 0) {
                    dirA |= gpioBitMask(2);
                } else {
                    dirA &= ~gpioBitMask(2);
                }
            } else {
                enableA &= ~gpioBitMask(2);
            }

            // 4 bit set with D5
            if ((gpioEnable & gpioBitMask(4)) != 0) {
                enableA |= gpioBitMask(5);
                if ((gpioDirection & gpioBitMask(4)) != 0) {
                    dirA |= gpioBitMask(5);
                } else {
                    dirA &= ~gpioBitMask(5);
                }
            } else {
                enableA &= ~gpioBitMask(5);
            }

            // 6 bit set with D4
            if ((gpioEnable & gpioBitMask(6)) != 0) {
                enableB |= gpioBitMask(4);
                if ((gpioDirection & gpioBitMask(6)) != 0) {
                    dirB |= gpioBitMask(4);
                } else {
                    dirB &= ~gpioBitMask(4);
                }
            } else {
                enableB &= ~gpioBitMask(4);
            }
        }
        else if (type == ChipModel.CHIP_CH9101RY) {
            // 0 bit set with D3
            if ((gpioEnable & gpioBitMask(0)) != 0) {
                // CH9101RY uses one pin on port A, two on port C and one on port B.
                enableA |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(0)) != 0) {
                    dirA |= gpioBitMask(3);
                } else {
                    dirA &= ~gpioBitMask(3);
                }
            } else {
                enableA &= ~gpioBitMask(3);
            }

            // 1 bit set with C3
            if ((gpioEnable & gpioBitMask(1)) != 0) {
                enableC |= gpioBitMask(3);
                if ((gpioDirection & gpioBitMask(1)) != 0) {
                    dirC |= gpioBitMask(3);
                } else {
                    dirC &= ~gpioBitMask(3);
                }
            } else {
                enableC &= ~gpioBitMask(3);
            }

            // 2 bit set with C2
            if ((gpioEnable & gpioBitMask(2)) != 0) {
                enableC |= gpioBitMask(2);
                if ((gpioDirection & gpioBitMask(2)) != 0) {
                    dirC |= gpioBitMask(2);
                } else {
                    dirC &= ~gpioBitMask(2);
                }
            } else {
                enableC &= ~gpioBitMask(2);
            }

            // 3 bit set with D4
            if ((gpioEnable & gpioBitMask(3)) != 0) {
                enableB |= gpioBitMask(4);
                if ((gpioDirection & gpioBitMask(3)) != 0) {
                    dirB |= gpioBitMask(4);
                } else {
                    dirB &= ~gpioBitMask(4);
                }
            } else {
                enableB &= ~gpioBitMask(4);
            }
        }



        logDebug("#5 enableA->" + byteToBinary(enableA));
        logDebug("#5 enableB->" + byteToBinary(enableB));
        logDebug("#5 enableC->" + byteToBinary(enableC));
        logDebug("#5 dirA->" + byteToBinary(dirA));
        logDebug("#5 dirB->" + byteToBinary(dirB));
        logDebug("#5 dirC->" + byteToBinary(dirC));
        logDebug("#5 valA->" + byteToBinary(valA));
        logDebug("#5 valB->" + byteToBinary(valB));
        logDebug("#5 valC->" + byteToBinary(valC));

        // Each argument packs one port as direction in the high byte and enable in the low byte.
        // For example, dirA = 0x08 and enableA = 0x08 give 0x0808. The & 0xff is needed because a
        // byte such as (byte)0x80 widens to 0xFFFFFF80, which would otherwise overwrite the
        // direction byte.
        int dir_en = (dirA & 0xff) << 8 | (enableA & 0xff);
        int dir_en2 = (dirB & 0xff) << 8 | (enableB & 0xff);
        // Ports A and B are written first, with a timeout of 2000. If this write fails, port C is
        // left untouched and the method returns false.
        ret_val = UsbTransfer.controlWriteTimeout(connection, CMD_WRITE_GPIO_ENABLE_DIR, dir_en, dir_en2, 2000);
        if (ret_val < 0) {
            return false;
        }

        // Port C uses a different layout: direction in the low byte and level in the high byte,
        // with enableC passed separately. The levels sent are those just read, so this write
        // changes C's levels only if the device reported something different from what is sent.
        int dir_val = (dirC & 0xff) | (valC & 0xFF) << 8;
        ret_val = UsbTransfer.controlWriteTimeout(connection, CMD_WRITE_GPIO_DIR_VAL, dir_val, enableC & 0xFF, 2000);
        // Success requires both writes to return non-negative values. A true result is not
        // verified by reading the registers back.
        return ret_val >= 0;
    }

    /**
     * 获取单个GPIO引脚状态
     *
     * @param index 引脚编号
     * @return GPIO_Status
     */
    public static GPIO_Status getGpioStatus(UsbDeviceConnection connection, ChipInfo chipInfo,int index) throws GPIOException {
        // The same three checks as configureGpio run before any transfer. After that, one full
        // status read serves a single pin, and the other pins' bits are discarded.
        ChipModel type = chipInfo.getChipType();
        if (type == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!type.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (index < 0 || index >= type.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }

        GPIO_All_Status status = readAllStatus(connection, chipInfo);
        short gpioEnable = status.getGPIOEnable();
        short gpioDir = status.getGPIODir();
        short gpioVal = status.getGPIOVal();

        boolean enable;
        GPIO_DIR dir;
        GPIO_VALUE dvalue;
        // For example, with index 3 and gpioDir = 0x0008, the direction is OUT. If gpioVal lacks
        // bit 3, the level is LOW. Level is reported even for a disabled pin.
        enable = (gpioEnable & gpioBitMask(index)) != 0;

        dir = (gpioDir & gpioBitMask(index)) != 0 ? GPIO_DIR.OUT : GPIO_DIR.IN;
        dvalue = (gpioVal & gpioBitMask(index)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;

        return new GPIO_Status(index, enable, dir, dvalue);
    }


    /**
     * 获取所有GPIO引脚的电平状态
     */
    public static short getGpioValueMask(UsbDeviceConnection connection, ChipInfo chipInfo) throws GPIOException {
        // Returns only the level mask in pin order. Unlike the other entry points, it does one
        // control read (CMD_READ_GPIO_INFO) and never consults enable or direction, so levels of
        // disabled or input pins are included. The chip type is held as Enum<?> and compared by
        // reference against ChipModel constants, which works because enum constants are
        // singletons.
        Enum<?> chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        // Logs on every call, before any branching or USB traffic.
        Logger.log("success to get chip detailed type: "+chipType.toString());

        // CH344L and CH344Q levels come from GpioUsbChip in whatever form it returns.
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUsbChip.getGpioInfo(connection);
        }

        byte[] bytes = new byte[8];
        int ret_val;
        short val = 0;


        // get GPIO information
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_INFO, 0x00, 0x00, bytes);
        // A failed read becomes a GPIOException rather than an empty mask. This keeps a real
        // all-low reading, which is 0, distinguishable from a failure.
        if (ret_val < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        byte dirA = bytes[0];
        byte dirB = bytes[1];
        byte dirC = bytes[2];
        byte valA = bytes[3];
        byte valB = bytes[4];
        byte valC = bytes[5];





        // This must match the CH9102X mapping in readAllStatus. For example, valB = 0x88 (bits 3
        // and 7) yields 0x0009, meaning pins 0 and 3.
        if (chipType == ChipModel.CHIP_CH9102X) {
            // 0 bit set with D3
            if ((valB & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(0);
            }

            // 1 bit set with D5
            if ((valB & gpioBitMask(5)) != 0) {
                val |= gpioBitMask(1);
            }

            // 2 bit set with D1
            if ((valB & gpioBitMask(1)) != 0) {
                val |= gpioBitMask(2);
            }

            // 3 bit set with D7
            if ((valB & gpioBitMask(7)) != 0) {
                val |= gpioBitMask(3);
            }

            // 5 bit set with C0
            if ((valC & gpioBitMask(0)) != 0) {
                val |= gpioBitMask(5);
            }

            // 6 bit set with D2
            if ((valB & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(6);
            }

            return val;
        }
        else if (chipType == ChipModel.CHIP_CH9102F) {
            // 0 bit set with D1
            if ((valB & gpioBitMask(1)) != 0) {
                // This must match the CH9102F mapping in readAllStatus. For example, valB = 0x50
                // (bits 4 and 6) yields 0x000C, meaning pins 2 and 3.
                val |= gpioBitMask(0);
            }

            // 1 bit set with D7
            if ((valB & gpioBitMask(7)) != 0) {
                val |= gpioBitMask(1);
            }

            // 2 bit set with D4
            if ((valB & gpioBitMask(4)) != 0) {
                val |= gpioBitMask(2);
            }

            // 3 bit set with D6
            if ((valB & gpioBitMask(6)) != 0) {
                val |= gpioBitMask(3);
            }

            // 4 bit set with D3
            if ((valB & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(4);
            }

            return val;
        }
        else if (chipType == ChipModel.CHIP_CH9103M) {
            // 0 bit set with D3
            if ((valA & gpioBitMask(3)) != 0) {
                // This must match the twelve-pin CH9103M mapping in readAllStatus. Each branch
                // returns immediately, so only one model's table is ever applied.
                val |= gpioBitMask(0);
            }

            // 1 bit set with D2
            if ((valA & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(1);
            }

            // 2 bit set with C2
            if ((valC & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(2);
            }

            // 3 bit set with D6
            if ((valB & gpioBitMask(6)) != 0) {
                val |= gpioBitMask(3);
            }

            // 4 bit set with D0
            if ((valA & gpioBitMask(0)) != 0) {
                val |= gpioBitMask(4);
            }

            // 5 bit set with D6
            if ((valA & gpioBitMask(6)) != 0) {
                val |= gpioBitMask(5);
            }

            // 6 bit set with D3
            if ((valB & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(6);
            }

            // 7 bit set with D5
            if ((valB & gpioBitMask(5)) != 0) {
                val |= gpioBitMask(7);
            }

            // 8 bit set with C0
            if ((valC & gpioBitMask(0)) != 0) {
                val |= gpioBitMask(8);
            }

            // 9 bit set with D2
            if ((valB & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(9);
            }

            // 10 bit set with D5
            if ((valA & gpioBitMask(5)) != 0) {
                val |= gpioBitMask(10);
            }

            // 11 bit set with D4
            if ((valB & gpioBitMask(4)) != 0) {
                val |= gpioBitMask(11);
            }
            return val;
        }
        else if (chipType == ChipModel.CHIP_CH9101UH
                || chipType == ChipModel.CHIP_CH9101U
                || chipType == ChipModel.CHIP_CH9101H) {
            // 0 bit set with C2
            if ((valC & gpioBitMask(2)) != 0) {
                // This must match the CH9101UH/U/H mapping in readAllStatus. Pin 5 always reads
                // low here.
                val |= gpioBitMask(0);
            }

            // 1 bit set with C3
            if ((valC & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(1);
            }

            // 2 bit set with D3
            if ((valA & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(2);
            }

            // 3 bit set with D2
            if ((valA & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(3);
            }

            // 4 bit set with D5
            if ((valA & gpioBitMask(5)) != 0) {
                val |= gpioBitMask(4);
            }

            // 6 bit set with D4
            if ((valB & gpioBitMask(4)) != 0) {
                val |= gpioBitMask(6);
            }

            return val;
        }
        else if (chipType == ChipModel.CHIP_CH9101RY) {
            // 0 bit set with D3
            if ((valA & gpioBitMask(3)) != 0) {
                // This must match the CH9101RY mapping in readAllStatus.
                val |= gpioBitMask(0);
            }

            // 1 bit set with C3
            if ((valC & gpioBitMask(3)) != 0) {
                val |= gpioBitMask(1);
            }

            // 2 bit set with C2
            if ((valC & gpioBitMask(2)) != 0) {
                val |= gpioBitMask(2);
            }

            // 3 bit set with D4
            if ((valB & gpioBitMask(4)) != 0) {
                val |= gpioBitMask(3);
            }

            return val;
        }
        // A model with GPIO support that matches no branch above reports 0, the same as all pins
        // low.
        return 0;
    }


    /**
     * gpioSetMask picks which logical pins to drive, and gpioValue gives their levels at the same
     * bit positions. A pin is changed only if it is in the mask and the freshly read port bytes
     * show it enabled and set as output. Any other pin is silently skipped, and the method can
     * still return true. Port A and B changes are also marked in bitA/bitB. Port C has no such
     * mark and is rewritten whole in the second transfer.
     */
    private static boolean writeGpioValue(UsbDeviceConnection connection, ChipModel chipType, short gpioSetMask, short gpioValue) throws GPIOException {
        byte[] bytes = new byte[8];
        byte enableA, enableB, enableC;
        byte dirA, dirB, dirC;
        byte valA, valB, valC;
        int ret_val;

        // get GPIO enable status
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_ENABLE, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            return false;
        }
        enableA = bytes[0];
        enableB = bytes[1];
        enableC = bytes[2];

        // get GPIO information
        ret_val = UsbTransfer.controlRead(connection, CMD_READ_GPIO_INFO, 0x00, 0x00, bytes);
        if (ret_val < 0) {
            return false;
        }
        dirA = bytes[0];
        dirB = bytes[1];
        dirC = bytes[2];
        valA = bytes[3];
        valB = bytes[4];
        valC = bytes[5];


        logDebug("#6 enableA->" + byteToBinary(enableA));
        logDebug("#6 enableB->" + byteToBinary(enableB));
        logDebug("#6 enableC->" + byteToBinary(enableC));
        logDebug("#6 dirA->" + byteToBinary(dirA));
        logDebug("#6 dirB->" + byteToBinary(dirB));
        logDebug("#6 dirC->" + byteToBinary(dirC));
        logDebug("#6 valA->" + byteToBinary(valA));
        logDebug("#6 valB->" + byteToBinary(valB));
        logDebug("#6 valC->" + byteToBinary(valC));

        byte bitA, bitB;
        bitA = bitB = 0; // GPIO 位状态 0表示保持 1表示操作

        // CH9102X marks only bitB, since five of its pins live in port B. Its port C pin needs no
        // mark.
        if(chipType == ChipModel.CHIP_CH9102X) {
            // 0 bit set with D3
            if (((gpioSetMask & gpioBitMask(0)) != 0) && (enableB & gpioBitMask(3)) != 0) {
                // The direction byte is checked here even though setGpioValue already checked
                // direction. Being read just now, it reflects the device at write time.
                if ((dirB & gpioBitMask(3)) != 0) {
                    bitB |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(0)) != 0) {
                        valB |= gpioBitMask(3);
                    } else {
                        valB &= ~gpioBitMask(3);
                    }
                }
            }

            // 1 bit set with D5
            if (((gpioSetMask & gpioBitMask(1)) != 0) && (enableB & gpioBitMask(5)) != 0) {
                if ((dirB & gpioBitMask(5)) != 0) {
                    bitB |= gpioBitMask(5);
                    if ((gpioValue & gpioBitMask(1)) != 0) {
                        valB |= gpioBitMask(5);
                    } else {
                        valB &= ~gpioBitMask(5);
                    }
                }
            }

            // 2 bit set with D1
            if (((gpioSetMask & gpioBitMask(2)) != 0) && (enableB & gpioBitMask(1)) != 0) {
                if ((dirB & gpioBitMask(1)) != 0) {
                    bitB |= gpioBitMask(1);
                    if ((gpioValue & gpioBitMask(2)) != 0) {
                        valB |= gpioBitMask(1);
                    } else {
                        valB &= ~gpioBitMask(1);
                    }
                }
            }

            // 3 bit set with D7
            if (((gpioSetMask & gpioBitMask(3)) != 0) && (enableB & gpioBitMask(7)) != 0) {
                if ((dirB & gpioBitMask(7)) != 0) {
                    bitB |= gpioBitMask(7);
                    if ((gpioValue & gpioBitMask(3)) != 0) {
                        valB |= gpioBitMask(7);
                    } else {
                        valB &= ~gpioBitMask(7);
                    }
                }
            }

            // 5 bit set with C0
            if (((gpioSetMask & gpioBitMask(5)) != 0) && (enableC & gpioBitMask(0)) != 0) {
                // Port C pins change valC only. No bit is marked, because the second write sends
                // all of port C's levels along with dirC and enableC.
                if ((dirC & gpioBitMask(0)) != 0) {
                    if ((gpioValue & gpioBitMask(5)) != 0) {
                        valC |= gpioBitMask(0);
                    } else {
                        valC &= ~gpioBitMask(0);
                    }
                }
            }

            // 6 bit set with D2
            if (((gpioSetMask & gpioBitMask(6)) != 0) && (enableB & gpioBitMask(2)) != 0) {
                if ((dirB & gpioBitMask(2)) != 0) {
                    bitB |= gpioBitMask(2);
                    if ((gpioValue & gpioBitMask(6)) != 0) {
                        valB |= gpioBitMask(2);
                    } else {
                        valB &= ~gpioBitMask(2);
                    }
                }
            }
        }
        else if(chipType == ChipModel.CHIP_CH9102F) {
            // 0 bit set with D1
            if (((gpioSetMask & gpioBitMask(0)) != 0) && (enableB & gpioBitMask(1)) != 0) {
                // CH9102F: all five pins live in port B, so bitA stays 0 and the port A levels are
                // sent as read.
                if ((dirB & gpioBitMask(1)) != 0) {
                    bitB |= gpioBitMask(1);
                    if ((gpioValue & gpioBitMask(0)) != 0) {
                        valB |= gpioBitMask(1);
                    } else {
                        valB &= ~gpioBitMask(1);
                    }
                }
            }

            // 1 bit set with D7
            if (((gpioSetMask & gpioBitMask(1)) != 0) && (enableB & gpioBitMask(7)) != 0) {
                if ((dirB & gpioBitMask(7)) != 0) {
                    bitB |= gpioBitMask(7);
                    if ((gpioValue & gpioBitMask(1)) != 0) {
                        valB |= gpioBitMask(7);
                    } else {
                        valB &= ~gpioBitMask(7);
                    }
                }
            }


            // 2 bit set with D4
            if (((gpioSetMask & gpioBitMask(2)) != 0) && (enableB & gpioBitMask(4)) != 0) {
                if ((dirB & gpioBitMask(4)) != 0) {
                    bitB |= gpioBitMask(4);
                    if ((gpioValue & gpioBitMask(2)) != 0) {
                        valB |= gpioBitMask(4);
                    } else {
                        valB &= ~gpioBitMask(4);
                    }
                }
            }

            // 3 bit set with D6
            if (((gpioSetMask & gpioBitMask(3)) != 0) && (enableB & gpioBitMask(6)) != 0) {
                if ((dirB & gpioBitMask(6)) != 0) {
                    bitB |= gpioBitMask(6);
                    if ((gpioValue & gpioBitMask(3)) != 0) {
                        valB |= gpioBitMask(6);
                    } else {
                        valB &= ~gpioBitMask(6);
                    }
                }
            }

            // 4 bit set with D3
            if (((gpioSetMask & gpioBitMask(4)) != 0) && (enableB & gpioBitMask(3)) != 0) {
                if ((dirB & gpioBitMask(3)) != 0) {
                    bitB |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(4)) != 0) {
                        valB |= gpioBitMask(3);
                    } else {
                        valB &= ~gpioBitMask(3);
                    }
                }
            }
        }
        else if(chipType == ChipModel.CHIP_CH9103M) {
            // 0 bit set with D3
            if (((gpioSetMask & gpioBitMask(0)) != 0) && (enableA & gpioBitMask(3)) != 0) {
                // CH9103M can mark both bitA and bitB. Its two port C pins, 2 and 8, update valC
                // only.
                if ((dirA & gpioBitMask(3)) != 0) {
                    bitA |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(0)) != 0) {
                        valA |= gpioBitMask(3);
                    } else {
                        valA &= ~gpioBitMask(3);
                    }
                }
            }

            // 1 bit set with D2
            if (((gpioSetMask & gpioBitMask(1)) != 0) && (enableA & gpioBitMask(2)) != 0) {
                if ((dirA & gpioBitMask(2)) != 0) {
                    bitA |= gpioBitMask(2);
                    if ((gpioValue & gpioBitMask(1)) != 0) {
                        valA |= gpioBitMask(2);
                    } else {
                        valA &= ~gpioBitMask(2);
                    }
                }
            }

            // 2 bit set with C2
            if (((gpioSetMask & gpioBitMask(2)) != 0) && (enableC & gpioBitMask(2)) != 0) {
                // Logical pin 2 on CH9103M maps to C2, so it is carried by the second write.
                if ((dirC & gpioBitMask(2)) != 0) {
                    if ((gpioValue & gpioBitMask(2)) != 0) {
                        valC |= gpioBitMask(2);
                    } else {
                        valC &= ~gpioBitMask(2);
                    }
                }
            }

            // 3 bit set with D6
            if (((gpioSetMask & gpioBitMask(3)) != 0) && (enableB & gpioBitMask(6)) != 0) {
                if ((dirB & gpioBitMask(6)) != 0) {
                    bitB |= gpioBitMask(6);
                    if ((gpioValue & gpioBitMask(3)) != 0) {
                        valB |= gpioBitMask(6);
                    } else {
                        valB &= ~gpioBitMask(6);
                    }
                }
            }

            // 4 bit set with D0
            if (((gpioSetMask & gpioBitMask(4)) != 0) && (enableA & gpioBitMask(0)) != 0) {
                if ((dirA & gpioBitMask(0)) != 0) {
                    bitA |= gpioBitMask(0);
                    if ((gpioValue & gpioBitMask(4)) != 0) {
                        valA |= gpioBitMask(0);
                    } else {
                        valA &= ~gpioBitMask(0);
                    }
                }
            }

            // 5 bit set with D6
            if (((gpioSetMask & gpioBitMask(5)) != 0) && (enableA & gpioBitMask(6)) != 0) {
                if ((dirA & gpioBitMask(6)) != 0) {
                    bitA |= gpioBitMask(6);
                    if ((gpioValue & gpioBitMask(5)) != 0) {
                        valA |= gpioBitMask(6);
                    } else {
                        valA &= ~gpioBitMask(6);
                    }
                }
            }


            // 6 bit set with D3
            if (((gpioSetMask & gpioBitMask(6)) != 0) && (enableB & gpioBitMask(3)) != 0) {
                if ((dirB & gpioBitMask(3)) != 0) {
                    bitB |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(6)) != 0) {
                        valB |= gpioBitMask(3);
                    } else {
                        valB &= ~gpioBitMask(3);
                    }
                }
            }

            // 7 bit set with D5
            if (((gpioSetMask & gpioBitMask(7)) != 0) && (enableB & gpioBitMask(5)) != 0) {
                if ((dirB & gpioBitMask(5)) != 0) {
                    bitB |= gpioBitMask(5);
                    if ((gpioValue & gpioBitMask(7)) != 0) {
                        valB |= gpioBitMask(5);
                    } else {
                        valB &= ~gpioBitMask(5);
                    }
                }
            }


            // 8 bit set with C0
            if (((gpioSetMask & gpioBitMask(8)) != 0) && (enableC & gpioBitMask(0)) != 0) {
                if ((dirC & gpioBitMask(0)) != 0) {
                    if ((gpioValue & gpioBitMask(8)) != 0) {
                        valC |= gpioBitMask(0);
                    } else {
                        valC &= ~gpioBitMask(0);
                    }
                }
            }

            // 9 bit set with D2
            if (((gpioSetMask & gpioBitMask(9)) != 0) && (enableB & gpioBitMask(2)) != 0) {
                if ((dirB & gpioBitMask(2)) != 0) {
                    bitB |= gpioBitMask(2);
                    if ((gpioValue & gpioBitMask(9)) != 0) {
                        valB |= gpioBitMask(2);
                    } else {
                        valB &= ~gpioBitMask(2);
                    }
                }
            }

            // 10 bit set with D5
            if (((gpioSetMask & gpioBitMask(10)) != 0) && (enableA & gpioBitMask(5)) != 0) {
                if ((dirA & gpioBitMask(5)) != 0) {
                    bitA |= gpioBitMask(5);
                    if ((gpioValue & gpioBitMask(10)) != 0) {
                        valA |= gpioBitMask(5);
                    } else {
                        valA &= ~gpioBitMask(5);
                    }
                }
            }

            // 11 bit set with D4
            if (((gpioSetMask & gpioBitMask(11)) != 0) && (enableB & gpioBitMask(4)) != 0) {
                if ((dirB & gpioBitMask(4)) != 0) {
                    bitB |= gpioBitMask(4);
                    if ((gpioValue & gpioBitMask(11)) != 0) {
                        valB |= gpioBitMask(4);
                    } else {
                        valB &= ~gpioBitMask(4);
                    }
                }
            }
        }
        else if(chipType == ChipModel.CHIP_CH9101UH
                || chipType == ChipModel.CHIP_CH9101U
                || chipType == ChipModel.CHIP_CH9101H) {

            // 0 bit set with C2
            if (((gpioSetMask & gpioBitMask(0)) != 0) && (enableC & gpioBitMask(2)) != 0) {
                // CH9101UH/U/H: pins 0 and 1 are on port C, so they only adjust valC. The others
                // mark bitA or bitB.
                if ((dirC & gpioBitMask(2)) != 0) {
                    if ((gpioValue & gpioBitMask(0)) != 0) {
                        valC |= gpioBitMask(2);
                    } else {
                        valC &= ~gpioBitMask(2);
                    }
                }
            }

            // 1 bit set with C3
            if (((gpioSetMask & gpioBitMask(1)) != 0) && (enableC & gpioBitMask(3)) != 0) {
                if ((dirC & gpioBitMask(3)) != 0) {
                    if ((gpioValue & gpioBitMask(1)) != 0) {
                        valC |= gpioBitMask(3);
                    } else {
                        valC &= ~gpioBitMask(3);
                    }
                }
            }

            // 2 bit set with D3
            if (((gpioSetMask & gpioBitMask(2)) != 0) && (enableA & gpioBitMask(3)) != 0) {
                if ((dirA & gpioBitMask(3)) != 0) {
                    bitA |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(2)) != 0) {
                        valA |= gpioBitMask(3);
                    } else {
                        valA &= ~gpioBitMask(3);
                    }
                }
            }

            // 3 bit set with D2
            if (((gpioSetMask & gpioBitMask(3)) != 0) && (enableA & gpioBitMask(2)) != 0) {
                if ((dirA & gpioBitMask(2)) != 0) {
                    bitA |= gpioBitMask(2);
                    if ((gpioValue & gpioBitMask(3)) != 0) {
                        valA |= gpioBitMask(2);
                    } else {
                        valA &= ~gpioBitMask(2);
                    }
                }
            }

            // 4 bit set with D5
            if (((gpioSetMask & gpioBitMask(4)) != 0) && (enableA & gpioBitMask(5)) != 0) {
                if ((dirA & gpioBitMask(5)) != 0) {
                    bitA |= gpioBitMask(5);
                    if ((gpioValue & gpioBitMask(4)) != 0) {
                        valA |= gpioBitMask(5);
                    } else {
                        valA &= ~gpioBitMask(5);
                    }
                }
            }

            // 6 bit set with D4
            if (((gpioSetMask & gpioBitMask(6)) != 0) && (enableB & gpioBitMask(4)) != 0) {
                if ((dirB & gpioBitMask(4)) != 0) {
                    bitB |= gpioBitMask(4);
                    if ((gpioValue & gpioBitMask(6)) != 0) {
                        valB |= gpioBitMask(4);
                    } else {
                        valB &= ~gpioBitMask(4);
                    }
                }
            }
        }
        else if(chipType == ChipModel.CHIP_CH9101RY) {
            // 0 bit set with D3
            if (((gpioSetMask & gpioBitMask(0)) != 0) && (enableA & gpioBitMask(3)) != 0) {
                // CH9101RY: pins 1 and 2 are port C pins. Pin 0 marks bitA and pin 3 marks bitB.
                if ((dirA & gpioBitMask(3)) != 0) {
                    bitA |= gpioBitMask(3);
                    if ((gpioValue & gpioBitMask(0)) != 0) {
                        valA |= gpioBitMask(3);
                    } else {
                        valA &= ~gpioBitMask(3);
                    }
                }
            }

            // 1 bit set with C3
            if (((gpioSetMask & gpioBitMask(1)) != 0) && (enableC & gpioBitMask(3)) != 0) {
                if ((dirC & gpioBitMask(3)) != 0) {
                    if ((gpioValue & gpioBitMask(1)) != 0) {
                        valC |= gpioBitMask(3);
                    } else {
                        valC &= ~gpioBitMask(3);
                    }
                }
            }

            // 2 bit set with C2
            if (((gpioSetMask & gpioBitMask(2)) != 0) && (enableC & gpioBitMask(2)) != 0) {
                if ((dirC & gpioBitMask(2)) != 0) {
                    if ((gpioValue & gpioBitMask(2)) != 0) {
                        valC |= gpioBitMask(2);
                    } else {
                        valC &= ~gpioBitMask(2);
                    }
                }
            }

            // 3 bit set with D4
            if (((gpioSetMask & gpioBitMask(3)) != 0) && (enableB & gpioBitMask(4)) != 0) {
                if ((dirB & gpioBitMask(4)) != 0) {
                    bitB |= gpioBitMask(4);
                    if ((gpioValue & gpioBitMask(3)) != 0) {
                        valB |= gpioBitMask(4);
                    } else {
                        valB &= ~gpioBitMask(4);
                    }
                }
            }
        }




        logDebug("#7 bitA->" + byteToBinary(bitA));
        logDebug("#7 bitB->" + byteToBinary(bitB));
        logDebug("#7 bitC->" + byteToBinary(dirC));
        logDebug("#7 valA->" + byteToBinary(valA));
        logDebug("#7 valB->" + byteToBinary(valB));
        logDebug("#7 valC->" + byteToBinary(valC));

        // 将两个字节的数据组成一个短整型
        int dir_val = (bitA & 0xff) | (valA & 0xff) << 8;
        int dir_val2 = (bitB & 0xff) | (valB & 0xff) << 8;
        // Ports A and B go out together. If this write fails, the port C write is not attempted.
        ret_val = UsbTransfer.controlWriteTimeout(connection, CMD_WRITE_GPIO_VALUE, dir_val, dir_val2, 2000);
        if (ret_val < 0) {
           return false;
        }


        dir_val = (dirC & 0xff) | (valC & 0xff) << 8; // 方向 值
        // enableC is resent exactly as read, so this write can change port C levels without
        // altering which of its pins are enabled.
        ret_val = UsbTransfer.controlWriteTimeout(connection, CMD_WRITE_GPIO_DIR_VAL, dir_val, enableC & 0xff, 2000);
        return ret_val >= 0;
    }

    /**
     * 设置GPIO电平
     *
     * @param pinIndex   引脚编号
     * @param gpioValue 高电平或者低电平
     */
    public static boolean setGpioValue(UsbDeviceConnection connection, ChipInfo chipInfo, int pinIndex, @NonNull GPIO_VALUE gpioValue) throws GPIOException {
        // The same validation order as configureGpio applies, so an out-of-range pin throws before
        // any transfer.
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (pinIndex < 0 || pinIndex >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }


        // CH344L and CH344Q set the level directly through GpioUsbChip, which skips the enable and
        // direction checks done below.
        if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            return GpioUsbChip.setPinValue(connection, pinIndex, gpioValue);
        }
        else {
                // The full status is read here only to check this pin's enable and direction bits
                // and to build newVal. writeGpioValue then reads the port bytes a second time
                // before writing.
                GPIO_All_Status status = readAllStatus(connection, chipInfo);
                short gpioEnable = status.getGPIOEnable();
                short gpioDir = status.getGPIODir();
                short oldVal = status.getGPIOVal();


                // 检查GPIO是否使能和为输出方向
                if ((gpioEnable & gpioBitMask(pinIndex)) != 0) {
                    if ((gpioDir & gpioBitMask(pinIndex)) != 0) {
                        // 设置GPIO电平
                        short newVal;
                        // For example, with pinIndex 1 and oldVal 0x0005, HIGH gives 0x0007.
                        // Because the set mask passed below holds only bit 1, the other bits of
                        // newVal are ignored by writeGpioValue.
                        if (gpioValue == GPIO_VALUE.HIGH) {
                            newVal = (short) (oldVal | gpioBitMask(pinIndex));
                        } else {
                            newVal = (short) (oldVal & ~gpioBitMask(pinIndex));
                        }

                        // The expression (short)(0x01 << pinIndex) is the same mask
                        // gpioBitMask(pinIndex) returns. The boolean result is writeGpioValue's
                        // transfer outcome.
                        return writeGpioValue(connection, chipType, (short) (0x01 << pinIndex), newVal);
                    } else {
                        throw new GPIOException("this gpio's dir isn't out");
                    }
                } else {
                    throw new GPIOException("this gpio isn't enabled");
                }
        }
    }

    /**
     * 获取GPIO数量
     */
    public static int getGpioCount(UsbDeviceConnection connection,ChipInfo chipInfo) throws GPIOException {
        // Performs no USB transfer. The count comes entirely from the ChipModel constant, after
        // the same type and support checks the other entry points use.
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        return chipType.getGpioCount();
    }

    /**
     * 查看 GPIO 是否是可用的
     *
     * @return 是否可用
     */
    public static boolean isGpioSupported(UsbDeviceConnection connection, ChipInfo chipInfo) throws GPIOException {
        // A null chip type throws rather than returning false. A model that is known but
        // unsupported returns false without any device access.
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        return chipType.supportGPIO;
    }


    /**
     * Builds one GPIO_Status per index from 0 to gpioCount-1, all from a single status read. The
     * length comes from the caller's gpioCount, not from chipType.getGpioCount(). A count of zero
     * or less gives an empty list, and indices of 16 or more report disabled, input and low
     * because their mask is 0.
     */
    public static List<GPIO_Status> getGpioStatusList(UsbDeviceConnection connection, ChipInfo chipInfo, int gpioCount) throws GPIOException {
        ChipModel chipType = chipInfo.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }

        GPIO_All_Status status = readAllStatus(connection, chipInfo);
        short gpioEnable = status.getGPIOEnable();
        short gpioDir = status.getGPIODir();
        short gpioVal = status.getGPIOVal();

        boolean enable;
        GPIO_DIR dir;
        GPIO_VALUE dvalue;
        logDebug("#3 Enable->" + shortToBinary(gpioEnable));
        logDebug("#3 gpioDir->" + shortToBinary(gpioDir));
        logDebug("#3 gpioVal->" + shortToBinary(gpioVal));
        List<GPIO_Status> gpioStatuses = new ArrayList<>();
        // The enable, direction and value bits for pin i are decoded exactly as in getGpioStatus.
        // For example, gpioEnable = 0x0003 marks only the entries at 0 and 1 as enabled.
        for (int i = 0; i < gpioCount; i++) {
            enable = (gpioEnable & gpioBitMask(i)) != 0;

            dir = (gpioDir & gpioBitMask(i)) != 0 ? GPIO_DIR.OUT : GPIO_DIR.IN;
            dvalue = (gpioVal & gpioBitMask(i)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
            gpioStatuses.add(new GPIO_Status(i, enable, dir, dvalue));
        }

        return gpioStatuses;
    }



    /**
     * Renders a byte as exactly eight characters, most significant bit first. For example,
     * (byte)0xA5 becomes "10100101". Masking with 0xFF first keeps negative bytes from adding sign
     * bits.
     */
    public static String byteToBinary(byte b) {
        int value = b & 0xFF; // 将byte值转换为无符号整数（确保正数）
        StringBuilder binary = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            // 使用位运算将每一位提取出来
            if ((value & (0x80 >> i)) != 0) {
                binary.append("1");
            } else {
                binary.append("0");
            }
        }

        return binary.toString();
    }

    /**
     * Renders a short as exactly sixteen characters, most significant bit first. For example,
     * 0x0005 becomes "0000000000000101", and a negative short such as 0x8000 starts with "1".
     */
    public static String shortToBinary(short s) {
        int value = s & 0xFFFF; // 将short值转换为无符号整数（确保正数）
        StringBuilder binary = new StringBuilder();

        for (int i = 0; i < 16; i++) {
            // 使用位运算将每一位提取出来
            if ((value & (0x8000 >> i)) != 0) {
                binary.append("1");
            } else {
                binary.append("0");
            }
        }

        return binary.toString();
    }
}
