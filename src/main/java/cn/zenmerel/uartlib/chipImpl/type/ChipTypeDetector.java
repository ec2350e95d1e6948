/*
 * Identifies a device's ChipModel. getChipType first looks in a static per-device cache and
 * otherwise calls detectChipType. That method answers one vendor/product pair directly and probes
 * every other device with a control read using probeRequestA. The reply length and its first three
 * bytes then pick the model, either directly, through the table in typeFromStatusBytes, or through
 * typeFromByte, which for codes 8 and 9 issues a second read using probeRequestB. Only non-null
 * results are cached, so an unrecognised device is probed again on every getChipType call until
 * removeCachedType or a successful detection changes the entry.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.util.HexUtils;
import cn.zenmerel.uartlib.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

import static cn.zenmerel.uartlib.chipImpl.type.ChipModel.*;

public class ChipTypeDetector {
    /**
     * Request code of the first probe, sent by detectChipType.
     */
    private final static int probeRequestA = 0x5f;
    /**
     * Request code of the second probe, used only by typeFromByte for codes 8 and 9.
     */
    private final static byte probeRequestB = -87;
    /**
     * Static and keyed by UsbDevice, so all callers share it. ConcurrentHashMap keeps concurrent
     * get and put calls consistent, but two threads can still both probe the same uncached device.
     */
    private static ConcurrentHashMap<UsbDevice, ChipModel> typeCache = new ConcurrentHashMap<UsbDevice, ChipModel>();

    /**
     * Only b3 is read. Its upper five bits (b3 & 0xF8) pick a family and its low two bits pick the
     * variant, and combinations not listed return null. Example: b3 = 0x29 gives 0x28 = 40 with
     * low bits 1, so the result is CHIP_CH343K.
     */
    static ChipModel typeFromStatusBytes(final byte b, final byte b2, final byte b3) {
        ChipModel typeFromByte = null;
        switch (b3 & 0xF8) {
            case 64:
                // Families 64 and 72 match only when the low bits are 3; any other variant leaves
                // the result null.
                switch (b3 & 0x3) {
                    case 3:
                        typeFromByte = ChipModel.CHIP_CH9103M;
                        break;
                }
                break;
            case 72:
                switch (b3 & 0x3) {
                    case 3:
                        typeFromByte = ChipModel.CHIP_CH9103M;
                        break;
                }
                break;
            case 48:
                switch (b3 & 0x3) {
                    case 0:
                        typeFromByte = ChipModel.CHIP_CH9101U;
                        break;
                    case 1:
                        typeFromByte = ChipModel.CHIP_CH9101H;
                        break;
                    default:
                        typeFromByte = ChipModel.CHIP_CH9101RY;
                        break;
                }
                break;
            case 16:
                switch (b3 & 0x3) {
                    case 0:
                        typeFromByte = ChipModel.CHIP_CH344L;
                        break;
                    default:
                        typeFromByte = ChipModel.CHIP_CH344Q;
                        break;
                }
                break;
            case 24:
                // Family 24 ignores the low bits entirely.
                typeFromByte = ChipModel.CHIP_CH347T;
                break;
            case 32:
                switch (b3 & 0x3) {
                    case 0:
                        typeFromByte = ChipModel.CHIP_CH342F;
                        break;
                    case 1:
                        typeFromByte = ChipModel.CHIP_CH342GJ;
                        break;
                    default:
                        typeFromByte = ChipModel.CHIP_CH342K;
                        break;
                }
                break;
            case 40:
                switch (b3 & 0x3) {
                    case 0:
                        typeFromByte = ChipModel.CHIP_CH343GP;
                        break;
                    case 1:
                        typeFromByte = ChipModel.CHIP_CH343K;
                        break;
                    case 2:
                        typeFromByte = ChipModel.CHIP_CH343J;
                        break;
                    default:
                        typeFromByte = ChipModel.CHIP_CH343G_AUTOBAUD;
                        break;
                }
                break;
            case 56:
                // Only variants 0 and 1 are listed, so low bits 2 or 3 here return null.
                switch (b3 & 0x3) {
                    case 0:
                        typeFromByte = ChipModel.CHIP_CH9102F;
                        break;
                    case 1:
                        typeFromByte = ChipModel.CHIP_CH9102X;
                        break;
                }
                break;
        }
        return typeFromByte;
    }

    /*二次探测判断芯片型号*/
    static ChipModel typeFromByte(final UsbDeviceConnection usbDeviceConnection, final byte b) {
        ChipModel chipType = null;
        switch (0xFF & b) {
            case 8:
                byte[] receiveBuffer2 = new byte[8];
                int controlStatus2 = UsbTransfer.controlReadTimeout(usbDeviceConnection, probeRequestB, 0x0000, 0x0000, receiveBuffer2, 200);
                // A negative status is an error and not a byte count, so it is not passed to the
                // hex dump.
                if (controlStatus2 >= 0) {
                    Logger.debug("try get chip type #2:" + HexUtils.bytesToHexString(receiveBuffer2, controlStatus2));
                }
                // Fewer than three bytes returns null, because every comparison below reads
                // indexes 0 to 2.
                if (controlStatus2 < 3) {
                    break;
                }
                // Patterns are tried in order and the first match breaks out, so earlier patterns
                // take priority.
                if ((0xFF & receiveBuffer2[0]) == 0xa0 && (0xFF & receiveBuffer2[1]) == 0xc0) {
                    chipType = CHIP_CH343GP;
                    break;
                }
                if ((0xFF & receiveBuffer2[0]) == 0xe0 && (0xFF & receiveBuffer2[1]) == 0xb7 && (0xFF & receiveBuffer2[2]) == 0x40) {
                    chipType = CHIP_CH9102F;
                    break;
                }
                if (((0xFF & receiveBuffer2[0]) == 0x6c && (0xFF & receiveBuffer2[1]) == 0x88 && (0xFF & receiveBuffer2[2]) == 0x0c) || ((0xFF & receiveBuffer2[0]) == 0x0c && (0xFF & receiveBuffer2[1]) == 0xe7 && (0xFF & receiveBuffer2[2]) == 0x40)) {
                    chipType = CHIP_CH9101UH;
                }
                break;
            case 9:
                byte[] receiveBuffer3 = new byte[8];
                int controlStatus3 = UsbTransfer.controlReadTimeout(usbDeviceConnection, probeRequestB, 0x0000, 0x0000, receiveBuffer3, 200);
                if (controlStatus3 >= 0) {
                    Logger.debug("try get chip type #2:" + HexUtils.bytesToHexString(receiveBuffer3, controlStatus3));
                }
                // Same three-byte minimum as case 8.
                if (controlStatus3 < 3) {
                    break;
                }
                if ((0xFF & receiveBuffer3[0]) == 0xe0 && (0xFF & receiveBuffer3[1]) == 0x6b && (0xFF & receiveBuffer3[2]) == 0x48) {
                    chipType = CHIP_CH9102X;
                    break;
                }
                if ((0xFF & receiveBuffer3[0]) == 0x48 && (0xFF & receiveBuffer3[1]) == 0x94 && (0xFF & receiveBuffer3[2]) == 0x0c) {
                    chipType = CHIP_CH9101N;
                    break;
                }
                break;
            case 10:
                chipType = CHIP_CH9101RY;
                break;
            case 24:
                chipType = CHIP_CH343G_AUTOBAUD;
                break;
            case 65:
                chipType = CHIP_CH342K;
                break;
            case 72:
                chipType = CHIP_CH342F;
                break;
            case 75:
                chipType = CHIP_CH9103M;
                break;
            case 1:
                chipType = CHIP_CH343K;
                break;
            case 2:
                chipType = CHIP_CH343J;
                break;
        }
        return chipType;
    }

    /**
     * A cache hit skips all USB traffic. On a miss, detection runs and its result is cached only
     * when non-null.
     */
    public static ChipModel getChipType(final UsbDeviceConnection usbDeviceConnection, final UsbDevice usbDevice) {
        ChipModel chipType = typeCache.get(usbDevice);
        if (chipType == null) {
            chipType = detectChipType(usbDeviceConnection, usbDevice);
            if (chipType != null) {
                typeCache.put(usbDevice, chipType);
            }
        }
        return chipType;
    }

    /**
     * Removing the entry makes the next getChipType probe the device again.
     */
    public static void removeCachedType(final UsbDevice usbDevice) {
        typeCache.remove(usbDevice);
    }

    public static ChipModel getCachedType(final UsbDevice usbDevice) {
        return typeCache.get(usbDevice);
    }

    public static ChipModel detectChipType(final UsbDeviceConnection usbDeviceConnection, final UsbDevice usbDevice) {
        // This vendor/product pair returns CHIP_CH9143 without any control transfer. The same pair
        // appears in KnownDeviceRegistry as "6790_21974".
        if (usbDevice.getVendorId() == 6790 && usbDevice.getProductId() == 21974) {
            return CHIP_CH9143;
        }
        final byte[] receiveBuffer1 = new byte[8];
        ChipModel chipType = null;
        final int controlStatus1 = UsbTransfer.controlReadTimeout(usbDeviceConnection, probeRequestA, 0x0000, 0x0000, receiveBuffer1, 200);
        // A negative status (failure) or a one-byte reply gives no answer, so null is returned and
        // nothing is cached.
        if (controlStatus1 <= 1) {
            return null;
        }
        Logger.debug("try get chip type #1:" + HexUtils.bytesToHexString(receiveBuffer1, controlStatus1));
        final byte b = receiveBuffer1[0];
        final byte b2 = receiveBuffer1[1];
        final byte b3 = receiveBuffer1[2];
        // A first byte below 0x40 means CH341 whatever the reply length.
        if ((0xFF & b) < 0x40) {
            return CHIP_CH341;
        }
        // A two-byte reply is decided by b2: 0 gives CH341, 192 and 193 give the CH344 variants,
        // and any other value goes to typeFromByte, which may probe again.
        if (controlStatus1 == 2) {
            if (b2 == 0) {
                return CHIP_CH341;
            }
            switch (0xFF & b2) {
                case 192: {
                    chipType = CHIP_CH344L;
                    break;
                }
                case 193: {
                    chipType = CHIP_CH344Q;
                    break;
                }
                default: {
                    chipType = typeFromByte(usbDeviceConnection, b2);
                    break;
                }
            }
        } else {
            // Replies of 4 bytes or 6 or more are not classified; chipType is still null here.
            if (controlStatus1 != 3 && controlStatus1 != 5) {
                return chipType;
            }
            // Five-byte replies override the table for two families. b3 = 0x31 with length 5 gives
            // CHIP_CH344L, but with length 3 it goes to typeFromStatusBytes: family 48 with low
            // bits 1 gives CHIP_CH9101H.
            if ((b3 & 0xF8) == 0x40 && controlStatus1 == 5) {
                chipType = CHIP_CH9104L;
            } else if ((b3 & 0xF8) == 0x30 && controlStatus1 == 5) {
                chipType = CHIP_CH344L;
            } else {
                chipType = typeFromStatusBytes(b, b2, b3);
            }
        }
        return chipType;
    }
}
