/*
 * Switches the DTR or RTS line of one port. It reads that port's cached modem status byte from
 * ByteModemStore, sets or clears one bit, and writes the result through ChipControl. The cache is
 * updated only after a write that does not report failure, so it keeps the last state that was
 * sent successfully.
 */
package cn.zenmerel.uartlib.chip;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.Logger;

public class ModemLineControl {
    private static final byte REG_MODEM_CONTROL = (byte) 0xa4;//modem control register,modem状态信号控制
    private static final byte REG_FLOW_CONTROL = (byte) 0xa1;
    private static final byte BIT_DTR = 0x20;
    private static final byte BIT_RTS = 0x40;

    /**
     * Index values up to 1, negatives included, take the first branch and add the index onto the
     * modem-control request. Indexes 2 and 3 take the second branch, and anything above 3 returns
     * -1 without a transfer. The value is masked to 8 bits and then complemented, so bits set in
     * the status byte are passed as cleared bits. For example, 0x60 becomes ~0x60.
     */
    public static int writeModemRegister(UartPort uartPort, int index, int value) {
        value = value & 0xff;
        if (index <= 1) {
            return ChipControl.controlWriteTimeout(uartPort, (byte) index + REG_MODEM_CONTROL, ~value, 0, 2000);
        } else if (index <= 3) {
            // ports 2 and 3 use the request codes 0x10 above those of ports 0 and 1
            return ChipControl.controlWriteTimeout(uartPort, REG_MODEM_CONTROL + 0x10 + (index - 2), ~value, 0, 2000);
        } else {
            return -1;
        }
    }

    /**
     * For example, a cached byte of 0x40 with dtr true becomes 0x60 and is written. The cache
     * becomes 0x60 only if the write returns zero or more. A UartLibException from the store or
     * the write is logged and turns into false.
     */
    public static boolean setDtr(@NonNull UartPort uartPort, int index, boolean dtr) {
        boolean flag;
        try {
            byte statusByte = ByteModemStore.getInstance().getModem(uartPort.getDevice(), index);
            // The result is cast back to byte because the bitwise operators promote to int. The
            // masking in writeModemRegister then undoes any sign extension.
            statusByte = dtr ? (byte) (statusByte | BIT_DTR) : (byte) (statusByte & ~BIT_DTR);
            int res = writeModemRegister(uartPort, index, statusByte);
            if (res < 0) {
                flag = false;
            } else {
                ByteModemStore.getInstance().setModem(uartPort.getDevice(), index, statusByte);
                flag = true;
            }
        } catch (UartLibException e) {
            flag = false;
            Logger.log(e.getMessage());
        }
        return flag;
    }

    /**
     * Mirrors setDtr using bit 0x40. Because both methods rewrite the whole cached byte, the other
     * line's bit is preserved, and each call must see the state saved by the previous successful
     * one.
     */
    public static boolean setRts(@NonNull UartPort uartPort, int index, boolean rts) {
        boolean flag;
        try {
            byte statusByte = ByteModemStore.getInstance().getModem(uartPort.getDevice(), index);
            statusByte = rts ? (byte) (statusByte | BIT_RTS) : (byte) (statusByte & ~BIT_RTS);
            int res = writeModemRegister(uartPort, index, statusByte);
            if (res < 0) {
                flag = false;
            } else {
                ByteModemStore.getInstance().setModem(uartPort.getDevice(), index, statusByte);
                flag = true;
            }
        } catch (UartLibException e) {
            flag = false;
            Logger.log(e.getMessage());
        }
        return flag;
    }
}
