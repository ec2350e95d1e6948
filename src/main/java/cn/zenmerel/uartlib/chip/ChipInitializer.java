/*
 * Sends the CH341 start-up sequence of vendor control transfers through ChipControl, and lets
 * other chip models pass without any transfer.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbConstants;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.transfer.UartPort;

public class ChipInitializer {
    /**
     * These combine direction and the vendor request type into the request-type byte: 0x40 for
     * host-to-device and 0xC0 for device-to-host.
     */
    public static final int REQUEST_TYPE_VENDOR_OUT = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR;
    public static final int REQUEST_TYPE_VENDOR_IN = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;

    public static final int REQUEST_READ_REGISTER = 0x95;
    public static final int REQUEST_WRITE_REGISTER = 0x9A;
    public static final int REQUEST_SERIAL_INIT = 0xA1;
    public static final int REQUEST_MODEM_CONTROL = 0xA4;
    public static final int REQUEST_READ_VERSION = 0x5F;

    /**
     * Runs a fixed order of requests: serial init, a 2-byte version read, two register writes, a
     * 2-byte register read, one more register write and a modem-control write. Only the two reads
     * decide the result. A negative return from either stops the sequence and yields false, with
     * the earlier writes already sent.
     */
    public static boolean initCh341Chip(@NonNull UartPort uartPort) {
        boolean flag = false;
        // One buffer is reused for both reads, and its contents are not examined.
        byte buffer[] = new byte[8];
        final int IOS = 0x0000;
        final int PARA2 = 0xd982;
        final int IOS1 = 0x1312;
        final int IOS2 = 0x0f2c;
        ChipControl.controlWrite(uartPort, REQUEST_SERIAL_INIT, IOS, 0x0000);
        if (ChipControl.controlReadTimeout(uartPort, REQUEST_READ_VERSION, 0x0000, 0x0000, buffer, 2) >= 0) {
            ChipControl.controlWrite(uartPort, REQUEST_WRITE_REGISTER, IOS1, PARA2);
            ChipControl.controlWrite(uartPort, REQUEST_WRITE_REGISTER, IOS2, 0x0004);
            if (ChipControl.controlReadTimeout(uartPort, REQUEST_READ_REGISTER, 0x2518, 0x0000, buffer, 2) >= 0) {
                ChipControl.controlWrite(uartPort, REQUEST_WRITE_REGISTER, 0x2727, 0x0000);
                ChipControl.controlWrite(uartPort, REQUEST_MODEM_CONTROL, 0x00FF, 0x0000);
                flag = true;
            }
        }
        return flag;
    }

    public static boolean initChipIfCh341(@NonNull UartPort uartPort) {
        ChipModel chipType = uartPort.getChipInfo().getChipType();
        // Only CHIP_CH341 runs the sequence; any other model returns true immediately.
        return chipType == ChipModel.CHIP_CH341 ? initCh341Chip(uartPort) : true;
    }
}
