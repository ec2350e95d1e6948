/*
 * Programs one port's line settings with two vendor control transfers. The first is a combined
 * baud-rate and line-control write. The second is a modem-register write that turns the RTS/CTS
 * and DTR/DSR flow bits on or off. The baud rate becomes a factor byte and a divisor byte: high
 * rates on some chips use a direct split, and all others use a clock table. The flow step updates
 * the port's cached modem byte and flow flag in ByteModemStore and sends through
 * ChipControl.writeRegister, so it shares state with ChipControl.setDtr and setRts.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.Logger;

import java.util.Locale;

public class SerialConfigurator {

    private static byte rtsCtsFlowBit = (byte) 0b10000000;
    private static byte dtrDsrFlowBit = (byte) 0b01000000;

    public static boolean configureSerial(@NonNull UsbDeviceConnection connection, UsbDevice device, int portNum, int baudrate, int databits,
                                           int stopbits, int parity, boolean haveFlow, @NonNull ChipInfo chipInfo) {
        // Ports above 3 are refused even if the chip reports more, because the request encoding
        // below covers only ports 0 to 3.
        if (!(portNum >= 0 && portNum < chipInfo.getSerialCount() && portNum < 4)) {
            Logger.log("serialNumber error");
            return false;
        }

        Logger.log(String.format(Locale.getDefault(), "set serial %d :%d %d %d %d " + haveFlow, portNum, baudrate, databits, stopbits, parity));


        byte divisor, factor;
        long clock;

        ChipModel chipType = chipInfo.getChipType();

        if ((chipType == ChipModel.CHIP_CH347T || chipType == ChipModel.CHIP_CH344Q || chipType == ChipModel.CHIP_CH9104L) && baudrate >= 2000000) {
            // For 3000000, 3000000 / 200 = 15000 = 0x3A98, so factor is 0x3A and divisor is 0x98.
            // This path skips the clock table and the divisor checks.
            int temp = baudrate / 200;
            factor = (byte) ((temp >> 8) & 0xFF);
            divisor = (byte) (temp & 0xFF);
        } else {
            switch (baudrate) {
                case 256000:
                case 307200:
                case 921600:
                case 4000000:
                case 6000000:
                case 2400000:
                    factor = 7;
                    clock = 12000000;
                    break;
                default:
                    // Lower rates fall to smaller clocks so that clock / baudrate fits in a byte.
                    // For example, 115200 takes factor 3 with clock 6000000.
                    if (baudrate > 23529) {
                        factor = 3;
                        clock = 6000000;
                    } else if (baudrate > 2941) {
                        factor = 2;
                        clock = 750000;
                    } else if (baudrate > 367) {
                        factor = 1;
                        clock = 93750;
                    } else {
                        factor = 0;
                        clock = 11719;
                    }
                    break;
            }
            divisor = (byte) (clock / baudrate);
            // A rate above the chosen clock gives a divisor of 0 and is refused. For example,
            // 7000000 in the default case gives 6000000 / 7000000 = 0.
            if (divisor == 0) {
                return false;
            }
            if ((0XFF & divisor) == 0xFF) {
                return false;
            }
            // round to the divisor whose rate is closer to the requested one
            long temp = clock / (divisor & 0xFF);
            // For 115200, 6000000 / 52 = 115384, which is 184 above the request, while 6000000 /
            // 53 = 113207 is 1993 below it, so 52 stays.
            if ((temp - baudrate) > (baudrate - clock / ((divisor & 0xFF) + 1))) {
                divisor += (byte) 1;
            }
            // The chip takes 256 minus the divisor, so 52 is sent as 0xCC.
            divisor = (byte) (0x100 - (divisor & 0xFF));
        }


        byte regValue = 0;
        byte lcrReg = 0;
        // Two stop bits set bit 2; 1 or any other value leaves it clear.
        switch (stopbits) {
            case 1:
                break;
            case 2:
                regValue = (byte) (regValue | (byte) (1 << 2));
                break;
        }
        // Parity 1 sets bit 3 only (0x08), 2 adds bit 4 (0x18), 3 adds bit 5 (0x28), and 4 adds
        // bits 4 and 5 (0x38). Any other value enables no parity.
        switch (parity) {
            case 0:
                break;
            case 1:
                regValue = (byte) (regValue | (byte) (1 << 3));
                break;
            case 2:
                regValue = (byte) (regValue | (byte) (1 << 3) | (byte) (2 << 3));
                break;
            case 3:
                regValue = (byte) (regValue | (byte) (1 << 5) | (byte) (1 << 3));
                break;
            case 4:
                regValue = (byte) (regValue | (byte) (3 << 4) | (byte) (1 << 3));
                break;
        }
        // 设置数据位
        switch (databits) {
            case 5:
                lcrReg = (byte) (regValue | (byte) 0B0);
                break;
            case 6:
                lcrReg = (byte) (regValue | (byte) 0B1);
                break;
            case 7:
                lcrReg = (byte) (regValue | (byte) 0B10);
                break;
            default:
                lcrReg = (byte) (regValue | (byte) 0B11);
                break;
        }
        // Bits 6 and 7 are always set, so 8N1 gives 0xC3.
        lcrReg = (byte) (lcrReg | (byte) (0x03 << 6));

        // value carries the line-control byte high and 0x8C low. index carries the divisor high
        // and the factor low, so 115200 gives index 0xCC03.
        short value = (short) (0 | (short) (lcrReg & 0XFF) << 8 | (short) (0XFF & (byte) 0x8C));
        short index = (short) (0 | (divisor & 0XFF) << 8 | (short) (0XFF & factor));
        // Port 0 or 1 uses 0xA1 or 0xA2; port 2 or 3 uses 0xB1 or 0xB2.
        int request = 0xa1;
        if (portNum <= 1) {
            request += (portNum);
        } else if (portNum <= 3) {
            request += portNum - 2 + 16;
        }
        int res = UsbTransfer.controlWriteTimeout(connection, request, value, index, 2000);
        if (res < 0) {
            Logger.log("set baudRate fail:" + res);
            return false;
        }

        try {
            byte modem = ByteModemStore.getInstance().getModem(device, portNum);
            boolean hadFlow = ByteModemStore.getInstance().getFlow(device, portNum);

            // Enabling flow sets both flow bits. Disabling always clears RTS/CTS, but clears
            // DTR/DSR only when the cached flag says flow was on, so bit 6 is left alone when flow
            // was already off.
            if (haveFlow) {//开启流控
                modem = (byte) (modem | rtsCtsFlowBit | dtrDsrFlowBit);
            } else {
                modem = (byte) (modem & (~rtsCtsFlowBit));
                if (hadFlow) {
                    modem = (byte) (modem & (~dtrDsrFlowBit));
                }
            }
            res = ChipControl.writeRegister(connection, portNum, modem);
            if (res < 0) {
                Logger.log("set flow fail:" + res);
                return false;
            }


            // The cache is updated only after the write succeeds. A store exception is printed and
            // the method returns false. A failed flow write returns false after the line settings
            // were already applied.
            ByteModemStore.getInstance().setModem(device, portNum, modem);
            ByteModemStore.getInstance().setFlow(device, portNum, haveFlow);
        } catch (UartLibException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
