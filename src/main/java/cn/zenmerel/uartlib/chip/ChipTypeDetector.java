package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

/**
 * Identifies a USB device by looking up its vendor and product id pair in the ChipType enum.
 */
public class ChipTypeDetector {
    /**
     * get chip type
     */
    public static ChipType findChipType(@NonNull UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        ChipType chipType = null;
        for (ChipType type : ChipType.values()) {
            if (vid == type.getVid() && pid == type.getPid()) {
                chipType = type;
                break;
            }
        }
        return chipType;
    }

    /**
     * is this chip type support
     */
    public static boolean isSupportedDevice(@NonNull UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        boolean isSupportedDevice = false;
        for (ChipType type : ChipType.values()) {
            if (vid == type.getVid() && pid == type.getPid()) {
                isSupportedDevice = true;
                break;
            }
        }
        return isSupportedDevice;
    }


}
