/*
 * Encodes serial settings into vendor USB control transfers and sends them over the port's
 * connection. A baud rate becomes a prescaler code and a one-byte divisor from one of four clock
 * bands, or a fixed code for a few high rates; data bits, stop bits and parity are packed into a
 * line byte. setBaudRate checks the port number and sends rate and format in one request chosen by
 * port. It then updates the flow and RTS bits of a modem byte cached in ByteModemStore, writing
 * only on change. setDataFormat sends a combined init request and can raise DTR and RTS through
 * writeFlowControl.
 */
package cn.zenmerel.uartlib.chip;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.Logger;

import java.util.Locale;

/**
 * 芯片控制接口
 */
public class ChipControl {
    /**
     * Bit masks for the modem lines. TIOCM_CD shares 0x40 with TIOCM_CAR, and TIOCM_RI shares 0x80
     * with TIOCM_RNG. writeFlowControl reads only TIOCM_RTS and TIOCM_DTR.
     */
    private final class ControlFlags {
        public static final int TIOCM_LE = 0x01;
        public static final int TIOCM_DTR = 0x02;
        public static final int TIOCM_RTS = 0x04;
        public static final int TIOCM_ST = 0x08;
        public static final int TIOCM_SR = 0x10;
        public static final int TIOCM_CTS = 0x20;
        public static final int TIOCM_CAR = 0x40;
        public static final int TIOCM_RNG = 0x80;
        public static final int TIOCM_DSR = 0x0100;
        public static final int TIOCM_CD = 0x40;
        public static final int TIOCM_RI = 0x80;
        public static final int TIOCM_OUT1 = 0x2000;
        public static final int TIOCM_OUT2 = 0x4000;
        public static final int TIOCM_LOOP = 0x8000;
    }

    public final class ModemFlags {
        public static final int MODEM_FLAG_1 = 0x40;
        public static final int MODEM_FLAG_2 = 0x00;
        public static final int MODEM_FLAG_3 = 0x00;
        public static final int MODEM_FLAG_4 = 0x80;
    }

    /**
     * Positions of RTS and DTR inside the byte that writeFlowControl builds; they differ from the
     * TIOCM masks that callers pass in.
     */
    private final class LineFlags {
        public static final int RTS = 0x40;
        public static final int DTR = 0x20;
    }

    /**
     * Picks the clock band by the same thresholds as baudPrescaler, divides, rounds to the nearer
     * divisor and returns it negated in one byte. For 9600 the band is 750000, 750000 / 9600 = 78,
     * rounding keeps 78, and 256 - 78 gives 0xB2.
     */
    private static byte baudDividerByte(int baud) {
        long uartclock = 0;
        byte div;
        // These two rates skip the division and pair with prescaler code 0x07; setBaudRate derives
        // the same bytes from a 12000000 clock.
        if (baud == 921600) return (byte) 0xf3;
        if (baud == 307200) return (byte) 0xd9;
        if (baud > (23529)) uartclock = 6000000;
        else if (baud > (2941)) uartclock = 750000;
        else if (baud > (367)) uartclock = 93750;
        else uartclock = 11719;
        // The cast keeps only the low 8 bits of the quotient.
        div = (byte) (uartclock / baud);
        // A quotient of 0, as for any rate above 6000000, returns 0 instead of a divisor.
        if (div == 0 || div == 0xff) return 0;
        // Compares how far the rate at div overshoots with how far the rate at div + 1
        // undershoots, and takes the closer one; & 0xff reads the signed byte as 0..255.
        if ((uartclock / (div & 0xff) - baud) > (baud - uartclock / ((div & 0xff) + 1))) div++;
        return (byte) (255 - (div & 0xff) + 1);
    }

    /**
     * The whole value is bit-inverted before it is sent as wValue, so a line bit set by the caller
     * goes out as 0.
     */
    private static int writeModemControl(@NonNull UartPort serialPort, int value) {
        return controlWrite(serialPort, ChipInitializer.REQUEST_MODEM_CONTROL, ~value, 0);
    }

    /**
     * control starts at 0 and the current state is never read, so clear only undoes bits set in
     * this same call. Set bit 0x04 maps to RTS and 0x02 to DTR.
     */
    private static int writeFlowControl(@NonNull UartPort serialPort, int set, int clear) {
        int control = 0x00;

        if ((set & ControlFlags.TIOCM_RTS) == ControlFlags.TIOCM_RTS) {
            control |= LineFlags.RTS;
        }
        if ((set & ControlFlags.TIOCM_DTR) == ControlFlags.TIOCM_DTR) {
            control |= LineFlags.DTR;
        }

        // Clears are applied after sets, so a bit named in both set and clear ends up off.
        if ((clear & ControlFlags.TIOCM_RTS) == ControlFlags.TIOCM_RTS) {
            control &= ~LineFlags.RTS;
        }
        if ((clear & ControlFlags.TIOCM_DTR) == ControlFlags.TIOCM_DTR) {
            control &= ~LineFlags.DTR;
        }

        return writeModemControl(serialPort, control);
    }

    /**
     * Vendor OUT request with no data stage and a 200 ms timeout. The controlTransfer result is
     * returned as is, negative on failure.
     */
    public static int controlWrite(@NonNull UartPort serialPort, int request, int value, int index) {
        return serialPort.getConnection().controlTransfer(ChipInitializer.REQUEST_TYPE_VENDOR_OUT, request, value, index, null, 0, 200);
    }

    public static int controlWriteTimeout(@NonNull UartPort serialPort, int request, int value, int index, int timeOut) {
        return serialPort.getConnection().controlTransfer(ChipInitializer.REQUEST_TYPE_VENDOR_OUT, request, value, index, null, 0, timeOut);
    }

    /**
     * Vendor IN request that asks for buffer.length bytes with a 2000 ms timeout. It returns the
     * count read, or a negative value on failure.
     */
    public static int controlRead(@NonNull UartPort serialPort, int request, int value, int index, byte[] buffer) {
        return serialPort.getConnection().controlTransfer(ChipInitializer.REQUEST_TYPE_VENDOR_IN, request, value, index, buffer, buffer.length, 2000);
    }

    public static int controlReadTimeout(@NonNull UartPort serialPort, int request, int value, int index, byte[] buffer, int timeOut) {
        return serialPort.getConnection().controlTransfer(ChipInitializer.REQUEST_TYPE_VENDOR_IN, request, value, index, buffer, buffer.length, timeOut);
    }

    /**
     * Builds the line byte and sends it above 0x9C in one init request. Data-bit codes 1 to 4 give
     * 0x08 to 0x38, and other codes add no data-bit field. Stop bits 2 adds 0x04. Parity codes 5
     * to 8 give 0 to 3, with 3 for anything else. 0xC0 is always added.
     */
    public static boolean setDataFormat(@NonNull UartPort serialPort, int serialNumber, int baudRate, int parity, int stopBits, int dataBits, boolean flow, @NonNull ChipType chipType) {
        char line = 0;
        switch (dataBits) {
            case 1:
                line = 0x08;
                break;
            case 2:
                line = 0x18;
                break;
            case 3:
                line = 0x28;
                break;
            case 4:
                line = 0x38;
                break;
        }
        //Stop bits
        if (stopBits == 2)
            line |= 0x04;
        //Parity
        switch (parity) {
            case 5:
                line |= 0x00;
                break;
            case 6:
                line |= 0x01;
                break;
            case 7:
                line |= 0x02;
                break;
            case 8:
                line |= 0x03;
                break;
            default:
                line |= 0x03;
                break;
        }
        line |= 0xc0;
        line |= 0x0000;
        // The index packs prescaler | 0x88 in the low byte and the divisor byte above it. The char
        // cast sign-extends the negated divisor, so for 9600 the low 16 bits are 0xB28A.
        int ret = controlWrite(serialPort, ChipInitializer.REQUEST_SERIAL_INIT, line << 8 | 0x9c, baudPrescaler(baudRate) | 0x0088 | (char) baudDividerByte(baudRate) << 8);
        // DTR and RTS are raised after the init write whether or not that write failed. The result
        // of raising them does not change the returned value.
        if (flow) {
            writeFlowControl(serialPort, ControlFlags.TIOCM_DTR | ControlFlags.TIOCM_RTS, 0);
        }
        if (ret < 0) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same clock bands as baudDividerByte and returns only the band code 0 to 3, or 0x07
     * for 921600 and 307200. Both arms of the rounding test return the same code, so only the band
     * matters; for example, 9600 gives 0x02. A quotient of 0 returns 0.
     */
    private static byte baudPrescaler(int baud) {
        long baseline;
        byte div;
        int prescaler;
        if (baud == 921600 || baud == 307200) return 0x07;
        if (baud > (23529)) {
            baseline = 6000000;
            prescaler = 0x03;
        } else if (baud > (2941)) {
            baseline = 750000;
            prescaler = 0x02;
        } else if (baud > (367)) {
            baseline = 93750;
            prescaler = 0x01;
        } else {
            baseline = 11719;
            prescaler = 0x00;
        }
        div = (byte) (baseline / baud);
        if (div == 0 || div == 0xff) return 0;
        if ((baseline / (div & 0xff) - baud) < (baud - baseline / ((div & 0xff) + 1))) {
            return (byte) prescaler;
        } else {
            return (byte) prescaler;
        }
    }

    /**
     * @param serialNumber First is 0
     */
    public static boolean setBaudRate(@NonNull UartPort serialPort, int serialNumber, int baudRate, int parity, int stopBits, int dataBits, boolean flow, @NonNull ChipType chipType) {
        if (serialNumber < 0 || serialNumber >= chipType.getSerialCount()) {
            Logger.log("serialNumber error");
            return false;
        }

        // The request mapping below covers only ports 0 to 3, so higher ports are rejected even if
        // the chip reports them.
        if (serialNumber >= 4) {
            Logger.log("serialNumber error");
            return false;
        }
        Logger.log(String.format(Locale.getDefault(), "set serial %d :%d %d %d %d " + flow, serialNumber, baudRate, parity, stopBits, dataBits));
        int pres = 0;
        int div = 0;
        // Find a nice baud rate setting
        long clk = 0;
        // The listed high rates use prescaler 7 on a 12000000 clock. For 921600 the quotient is 13
        // and rounding keeps it, giving 256 - 13 = 0xF3, the same byte baudDividerByte returns.
        switch (baudRate) {
            case 256000:
            case 307200:
            case 921600:
            case 2400000:
            case 4000000:
            case 6000000:
                pres = 7;
                clk = 12000000;
                break;
            default:
                if (baudRate > (23529)) {
                    pres = 3;
                    clk = 6000000;
                } else if (baudRate > (2941)) {
                    pres = 2;
                    clk = 750000;
                } else if (baudRate > (367)) {
                    pres = 1;
                    clk = 93750;
                } else {
                    pres = 0;
                    clk = 11719;
                }
                break;
        }
        // div is an int holding a sign-extended byte, so & 0xff is used wherever it is read as
        // 0..255. A quotient that truncates to 0 or 255 makes the call fail before anything is
        // sent.
        div = (byte) (clk / baudRate);
        if (div == 0 || (div & 0xff) == 0xff) return false;
        if ((clk / (div & 0xff) - baudRate) > (baudRate - clk / ((div & 0xff) + 1)))
            div++;
        // Stores the negated divisor, which stays sign-extended in div; for 9600 it is 0xB2, held
        // as -78.
        div = (byte) (255 - (div & 0xff) + 1);

        byte line = 0;

        //Stop bits
        if (stopBits == 2)
            line |= 0x04;

        switch (dataBits) {
            case 1:
                line |= 0x08;
                break;
            case 2:
                line |= 0x18;
                break;
            case 3:
                line |= 0x28;
                break;
            case 4:
                line |= 0x38;
                break;
        }
        //Parity
        switch (parity) {
            case 5:
                line |= 0x00;
                break;
            case 6:
                line |= 0x01;
                break;
            case 7:
                line |= 0x02;
                break;
            case 8:
                line |= 0x03;
                break;
            default:
                line |= 0x03;
                break;
        }
        line |= 0xc0;
        line = (byte) (line & 0xff);
        // line is a signed byte, so with 0xC0 set the shift sign-extends. Only the low 16 bits
        // carry the line byte over 0x8C; for example, 8 data bits with parity code 5 gives 0xF88C.
        int value = 0 | line << 8 | 0x8c;
        // Puts the divisor byte over the prescaler code; for 9600 the low 16 bits are 0xB202.
        int index = 0 | pres | div << 8;
        // Ports 0 and 1 use requests 0xA1 and 0xA2; ports 2 and 3 use 0xB1 and 0xB2.
        int request = 0xa1;
        if (serialNumber <= 1) {
            request += 0x00 + serialNumber;
        } else if (serialNumber <= 3) {
            request += 0x10 + (serialNumber - 0x02);
        }
        int ret = controlWriteTimeout(serialPort, request, value, index, 2000);
        if (ret < 0) {
            Logger.log("set baudRate fail:" + ret);
            return false;
        }
        try {
            // Flow on sets both BIT_FLOW_CONTROL and BIT_RTS, while flow off clears only
            // BIT_FLOW_CONTROL. The cached value is stored after the write succeeds, so a failed write
            // is tried again on the next call. An exception from the store is printed and the
            // call returns false.
            byte lastModemValue = ByteModemStore.getInstance().getModem(serialPort.getDevice(), serialNumber);
            byte newModemValue;
            if (flow) {
                newModemValue = (byte) (lastModemValue | BIT_FLOW_CONTROL | BIT_RTS);
            } else {
                newModemValue = (byte) (lastModemValue & (~BIT_FLOW_CONTROL));
            }
            if (newModemValue != lastModemValue) {
                ret = ModemLineControl.writeModemRegister(serialPort, serialNumber, newModemValue);
                if (ret < 0) {
                    Logger.log("set flow fail:" + ret);
                    return false;
                }
                ByteModemStore.getInstance().setModem(serialPort.getDevice(), serialNumber, newModemValue);
            } else {
                Logger.log("no need set flow");
            }
        } catch (UartLibException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Bits 0x80 and 0x40 of the cached modem byte, which is written by
     * ModemLineControl.writeModemRegister.
     */
    private static byte BIT_FLOW_CONTROL = (byte) (1 << 7);
    private static byte BIT_RTS = (byte) (1 << 6);
}
