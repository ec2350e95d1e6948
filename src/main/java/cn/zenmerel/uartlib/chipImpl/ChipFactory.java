/*
 * Turns an open USB device into a ChipInfo in three steps: it detects the ChipModel, maps that
 * model to a SerialChip implementation, and has the implementation build the info. Each failure
 * ends with a null result: detection returning null, no matching implementation, or building
 * returning null. Callers must therefore check for null. The SerialChip instance is used only to
 * build the ChipInfo and is neither kept nor returned.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.ch34x.CH347Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.CH9101Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch340Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch342Port;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch34xPort;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch344Port;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch9102Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch9103Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch9143Chip;
import cn.zenmerel.uartlib.chipImpl.ch34x.StaticGpioChip;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.util.Logger;

public class ChipFactory {
    public static ChipInfo buildChipInfo(UsbDeviceConnection connection, UsbDevice device) {
        ChipInfo chipInfo = null;
        ChipModel chipType = ChipTypeDetector.getChipType(connection, device);
        if (chipType == null) {
            Logger.log("get chipType null!");
        } else {
            Logger.log("get chipType:" + chipType.getDescription());
            SerialChip creator = null;
            try {
                // An exception from selectCreator is printed and swallowed, leaving creator null,
                // so the method returns null instead of throwing.
                creator = selectCreator(chipType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (creator != null) {
                chipInfo = creator.buildChipInfo(device, chipType);
                if (chipInfo != null) {
                    // The detected model is set after building, whatever the creator stored.
                    // SerialConfigurator.configureSerial reads it from the ChipInfo to choose its
                    // baud-rate path.
                    chipInfo.setChipType(chipType);
                }
            }
        }
        return chipInfo;
    }

    /**
     * Returns null for any type not listed, so a new ChipModel must be added here to be usable.
     * The CH344 types also change the request layout in ChipControl.setPortEnable. CH347T, CH344Q
     * and CH9104L take the high-rate baud path in SerialConfigurator.
     */
    public static SerialChip selectCreator(ChipModel chipType) {
        // Each model maps to exactly one class, and several models share a class. Three CH342
        // variants use Ch342Port, four CH343 variants use Ch34xPort, five CH9101 variants use
        // CH9101Chip, and two CH9102 variants use Ch9102Chip.
        SerialChip creator = null;
        if (chipType == ChipModel.CHIP_CH342F
                || chipType == ChipModel.CHIP_CH342GJ
                || chipType == ChipModel.CHIP_CH342K) {
            creator = new Ch342Port();
        } else if (chipType == ChipModel.CHIP_CH343J
                || chipType == ChipModel.CHIP_CH343G_AUTOBAUD
                || chipType == ChipModel.CHIP_CH343GP
                || chipType == ChipModel.CHIP_CH343K) {
            creator = new Ch34xPort();
        } else if (chipType == ChipModel.CHIP_CH344L || chipType == ChipModel.CHIP_CH344Q) {
            creator = new Ch344Port();
        } else if (chipType == ChipModel.CHIP_CH347T) {
            creator = new CH347Chip();
        } else if (chipType == ChipModel.CHIP_CH9101U
                || chipType == ChipModel.CHIP_CH9101H
                || chipType == ChipModel.CHIP_CH9101UH
                || chipType == ChipModel.CHIP_CH9101RY
                || chipType == ChipModel.CHIP_CH9101N) {
            creator = new CH9101Chip();
        } else if (chipType == ChipModel.CHIP_CH9102F
                || chipType == ChipModel.CHIP_CH9102X) {
            creator = new Ch9102Chip();
        } else if (chipType == ChipModel.CHIP_CH9103M) {
            creator = new Ch9103Chip();
        } else if (chipType == ChipModel.CHIP_CH9104L) {
            creator = new StaticGpioChip();
        } else if (chipType == ChipModel.CHIP_CH341) {
            creator = new Ch340Chip();
        } else if (chipType == ChipModel.CHIP_CH9143) {
            creator = new Ch9143Chip();
        }
        // Creates a fresh instance on each call, so callers never share a chip object.
        return creator;
    }
}
