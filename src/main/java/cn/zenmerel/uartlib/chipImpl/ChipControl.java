/*
 * Drives a chip's per-port modem-control register and its port-enable switch through vendor
 * control transfers. setDtr and setRts read the port's cached modem byte from ByteModemStore,
 * change one bit, send it with writeRegister, and store the new byte only after the transfer
 * succeeds. As a result the cache holds the byte the chip was last sent successfully.
 * setPortEnable builds its request from the ChipModel and uses no cached state.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.Logger;

public class ChipControl {
    private static final byte bitMaskA1 = (byte) 0b10100001;
    private static final byte modemControlRequest = (byte) 0b10100100;
    private static final byte portEnableRequest = (byte) 0b10101000;
    private static final byte bitMask80 = (byte) 0x80;
    private static final byte upperPortsOffset = (byte) 0x10;
    private static final byte dtrBit = 0x20;
    private static final byte rtsBit = 0x40;

    /**
     * Returns the controlTransfer result, or -1 without any transfer when portNum is above 3. Only
     * the low byte of sendReg is kept, and the value field carries its bitwise complement rather
     * than the byte itself.
     */
    public static int writeRegister(UsbDeviceConnection connection, int portNum, int sendReg) {
        sendReg = sendReg & 0xff;
        if (portNum <= 1) {
            // Ports 0 and 1 add the port number to the base request. Ports 2 and 3 also add
            // upperPortsOffset and count from port 2, so both pairs follow the same layout.
            return UsbTransfer.controlWriteTimeout(connection, modemControlRequest + ((byte) portNum), ~(sendReg), 0, 2000);
        } else if (portNum <= 3) {
            return UsbTransfer.controlWriteTimeout(connection, upperPortsOffset + modemControlRequest + ((byte) (portNum - 2)), ~(sendReg), 0, 2000);
        }
        return -1;
    }


    public static boolean setDtr(@NonNull UsbDeviceConnection connection, UsbDevice device, int portNum, boolean enable) {
        byte dtr = 0;

        try {
            // Starting from the cached byte keeps the other bits unchanged when only DTR moves,
            // including the flow-control bits that SerialConfigurator sets.
            byte modem = ByteModemStore.getInstance().getModem(device, portNum);
            if (enable) {
                dtr = (byte) (modem | dtrBit);
            } else {
                dtr = (byte) (modem & ~dtrBit);
            }
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            return false;
        }

        // On a failed write the cache is left untouched, so it keeps the last byte that was sent
        // successfully.
        int res = ChipControl.writeRegister(connection, portNum, dtr);

        if (res < 0) {
            return false;
        }

        try {
            ByteModemStore.getInstance().setModem(device, portNum, dtr);
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true when the transfer result is zero or more. For chips other than CH344Q and
     * CH344L, the low byte is 0x80 to enable or 0x90 to disable. CH344 chips put the port in the
     * low byte and 1 or 0 in the high byte, so enabling port 2 packs to 0x0102.
     */
    public static boolean setPortEnable(@NonNull UsbDeviceConnection connection, UsbDevice device, int portNum, boolean enable, ChipModel chipType) {
        byte[] valueAndIndex = new byte[2];
        int temp;
        if (enable) {
            if (chipType != ChipModel.CHIP_CH344Q && chipType != ChipModel.CHIP_CH344L) {
                valueAndIndex[0] = (byte) 0x80;
                valueAndIndex[1] = 0x00;
            } else {
                valueAndIndex[0] = (byte) portNum;
                valueAndIndex[1] = 0x01;
            }
        } else {
            if (chipType != ChipModel.CHIP_CH344Q && chipType != ChipModel.CHIP_CH344L) {
                valueAndIndex[0] = (byte) 0x90;
                valueAndIndex[1] = 0x00;
            } else {
                valueAndIndex[0] = (byte) portNum;
                valueAndIndex[1] = 0x00;
            }
        }
        temp = (valueAndIndex[0] & 0xFF) | (valueAndIndex[1] << 8 & 0xFF00);
        // CH344 chips and port 0 carry the packed word in the value field. Any other port on any
        // other chip carries it in the index field with a value of 0.
        if (chipType == ChipModel.CHIP_CH344Q || chipType == ChipModel.CHIP_CH344L || portNum == 0) {
            temp = UsbTransfer.controlWrite(connection, portEnableRequest, temp, 0);
        } else {
            temp = UsbTransfer.controlWrite(connection, portEnableRequest, 0, temp);
        }
        if (temp < 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean setRts(@NonNull UsbDeviceConnection connection, UsbDevice device, int portNum, boolean enable) {
        byte rts = 0;

        try {
            // Performs the same read-modify-write as setDtr, on rtsBit instead of dtrBit.
            byte modem = ByteModemStore.getInstance().getModem(device, portNum);
            if (enable) {
                rts = (byte) (modem | rtsBit);
            } else {
                rts = (byte) (modem & ~rtsBit);
            }
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            return false;
        }

        int res = ChipControl.writeRegister(connection, portNum, rts);

        if (res < 0) {
            return false;
        }

        try {
            ByteModemStore.getInstance().setModem(device, portNum, rts);
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            return false;
        }
        return true;
    }
}
