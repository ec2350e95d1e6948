/*
 * Drives a single-port USB serial chip through vendor control transfers on a UsbDeviceConnection.
 * bindChip must run before the other calls: it stores the chip info and device, sizes the
 * inherited error counters, and its device keys the DTR/RTS and flow-control state held in
 * IntModemStore, which updateDtrRts reads, changes and writes back. openDevice sends a fixed
 * initialization sequence; setSerialConfig then has setBaudRate compute line-control and
 * clock-divisor values, write them, and update flow control and RTS. Interrupt packets go to
 * handleStatusPacket, which counts errors and passes modem-line changes to the registered
 * listener; bulk data goes out through UsbTransfer.
 */
package cn.zenmerel.uartlib.chipImpl.ch34x;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.SerialChip;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipInfoBuilder;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioHelper;
import cn.zenmerel.uartlib.modem.IntModemStore;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.List;

public class Ch340Chip extends ErrorCounters implements SerialChip {
    /**
     * Null until bindChip. sendData checks for null, but updateDtrRts calls chipInfo.getDevice()
     * without a check, so the DTR/RTS methods also need bindChip to have run.
     */
    private ChipInfo chipInfo;

    /**
     * While null, handleStatusPacket drops every packet, so no errors are counted either.
     */
    private IModemStatus modemListener = null;

    /**
     * Last reported 4-bit modem status. It starts at 0, so a first status of 0 raises no callback.
     */
    byte lastModemStatus = 0;

    /**
     * Set by bindChip. It keys the flow-control flag that setBaudRate reads and writes in
     * IntModemStore.
     */
    private UsbDevice usbDevice = null;

    @Override
    public int getErrorCount(int serialIndex, SerialErrorType type) {
        // Returns -1 for a null type and -2 for a type with no counter. Otherwise it returns the
        // count, or -3 from ErrorCounters when the index was never initialized.
        if (type == null) {
            return -1;
        }

        if (type == SerialErrorType.OVERRUN) {
            return getOverrunErrors(serialIndex);
        } else if (type == SerialErrorType.PARITY) {
            return getParityErrors(serialIndex);
        } else if (type == SerialErrorType.FRAME) {
            return getFrameErrors(serialIndex);
        }
        return -2;
    }

    @Override
    public int sendData(@NonNull UsbDeviceConnection conn, int serialIndex, byte[] data, int length, int timeout) throws ChipException {
        // bindChip must have run first; its chip info supplies the endpoints for the bulk
        // write.
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UsbTransfer.sendBulkData(conn, chipInfo, serialIndex, data, length, timeout);
    }



    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice usbDevice, ChipModel chipType) {
        return ChipInfoBuilder.buildChipInfo(usbDevice, chipType);
    }

    /**
     * GPIO access is not implemented for this chip, and every GPIO method in the class throws.
     */
    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection conn, int index) throws Exception {
        throw new Exception("Not support yet!");
    }

    /**
     *
     * WCH_CH340x
     */

    public static final byte LINE_BITS_8 = 3;
    public static final byte LINE_BITS_7 = 2;
    public static final byte LINE_BITS_6 = 1;
    public static final byte LINE_BITS_5 = 0;

    /**
     * Dividend for writeBaudRate. The quotient by the baud rate is shifted down until it fits the
     * 16-bit divisor range.
     */
    public static final long BAUD_CLOCK_HZ = 1532620800L;

    /**
     * Starting clock-source code in writeBaudRate. Each right shift of the quotient by 3 lowers it
     * by one, down to 0.
     */
    public static final short CLOCK_DIVISOR_SHIFT = 3;


    private final class StatusBits {
        public static final int BIT_1 = 0x01;
        public static final int BIT_2 = 0x02;
        public static final int BIT_4 = 0x04;
        public static final int BIT_8 = 0x08;
        public static final int BIT_16 = 0x10;
        public static final int BIT_32 = 0x20;
        public static final int MASK_64 = 0x40;
        public static final int BIT_64 = 0x40;
        public static final int BIT_128 = 128;
        public static final int MASK_128 = 128;
        public static final int BIT_256 = 0x100;
        public static final int MASK_8192 = 0x2000;
        public static final int MASK_16384 = 0x4000;
        public static final int MASK_32768 = 0x8000;
    }

    /**
     * Bits of the modem-control value that updateDtrRts caches and writeModemControl sends
     * complemented.
     */
    private final class ModemFlags {
        public static final int RTS = 0x40;
        public static final int DTR = 0x20;
    }

    public static final byte REQ_WRITE_REG = (byte) 0x9a;
    public static final int MODEM_RTS_BIT = 0x40;
    public static final int REG_MASK_C0 = 192;

    public static final int REQ_READ_REG = 149;
    public static final int REQ_WRITE_REG_ALT = 154;
    public static final int REQ_LINE_FORMAT = 161;
    public static final int REQ_MODEM_CONTROL = 164;

    public static final int REQ_INIT = 95;


    public static final byte FORMAT_CODE_5 = 0x05;
    public static final byte BAUD_MODE_24 = 24;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 1;
    public static final byte MODE_3 = 2;
    public static final byte MODE_4 = 4;
    public static final byte MODE_8 = 8;
    public static final byte MODE_15 = 15;

    public static final byte FLAG_SIGN = (byte) 0x80;
    public static final byte FLAG_64 = (byte) 64;
    public static final byte FLAG_32 = (byte) 32;
    public static final byte FLAG_16 = (byte) 16;
    public static final byte FLAG_8 = (byte) 8;
    public static final byte FLAG_4 = (byte) 4;

    /**
     * Divides the clock by the baud rate, then shifts the quotient right by 3 at most three times
     * until it is 65520 or less. Each shift lowers the source code from 3. If the quotient still
     * does not fit, it returns -1 without writing.
     */
    private static int writeBaudRate( UsbDeviceConnection conn, int baud, byte fcr) {
        long fq = BAUD_CLOCK_HZ / baud;

        byte clkSource = CLOCK_DIVISOR_SHIFT;
        while (fq > 65520 && clkSource != 0) {
            fq = fq >> 3;
            clkSource--;
        }


        if (fq > 65520) {
            return -1;
        }


        // Example: 9600 baud gives 1532620800 / 9600 = 159648, which is shifted once to 19956 with
        // clkSource 2. Then 65536 - 19956 = 45580 (0xB20C), and keeping the high byte and ORing in
        // the source gives 0xB202.
        fq = 65536 - fq;
        short baudDiv = (short) ((short) (fq & 65280) | clkSource);
        int index;

        int gpv = GpioHelper.gpioBitMask(7);
        baudDiv = (short) (gpv | baudDiv);

        // 921600 baud uses a fixed index in place of the computed one.
        if (baud == 921600) {
            index = -3193;
        } else {
            index = baudDiv;
        }

        int sent = UsbTransfer.controlWrite( conn, REQ_WRITE_REG, 0x1312, index);
        // The second register is written only when the first write returned exactly 0. Any other
        // result is returned unchanged.
        if (sent == 0) {
            sent = UsbTransfer.controlWrite( conn, REQ_WRITE_REG, 0x2518, fcr & 255);
        }
        return sent;
    }

    /**
     * 设置DTR、RTS
     * Bit value 4 in set/clear controls modem bit 0x40, bit value 2 controls modem bit 0x20.
     *
     * @param conn
     * @param set
     * @param clear
     * @return
     */
    private int updateDtrRts( UsbDeviceConnection conn, int set, int clear) {
        int modem;
        try {
            // Starts from the cached modem value for the bound device, port 0, so bits not named
            // in set or clear keep their last written state. If the store throws, the cached value
            // is taken as 0.
            modem = IntModemStore.getInstance().getModem(chipInfo.getDevice(), 0);
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            modem = 0;
        }

        // Set bits are applied before clear bits, so a bit named in both ends up cleared.
        if ((set & 4) == 4) {
            modem |= ModemFlags.RTS;
        }
        if ((set & 2) == 2) {
            modem |= ModemFlags.DTR;
        }
        if ((clear & 4) == 4) {
            modem &= ~ModemFlags.RTS;
        }
        if ((clear & 2) == 2) {
            modem &= ~ModemFlags.DTR;
        }

        // The cache is updated only after a non-negative write, so a failed write leaves the
        // stored state as it was. Success is normalized to 0; failure returns the negative
        // transfer result.
        int sent = writeModemControl(conn, modem);
        if (sent >= 0) {
            try {
                IntModemStore.getInstance().setModem(chipInfo.getDevice(), 0, modem);
            } catch (UartLibException e) {
                e.printStackTrace();
            }
            sent = 0;
        }
        return sent;
    }

    /**
     * Builds the same line-control byte as setBaudRate but takes the divisor and band code from
     * getBaudDivisor and getBaudPrescaler. Unlike setBaudRate, an unlisted dataBits value leaves
     * the data-bit field at 0. The result reflects only the line write, not the DTR/RTS update.
     */
    private boolean setLineFormat(@NonNull UsbDeviceConnection conn,
                                  int baudRate,
                                  int dataBits,
                                  int stopBits,
                                  int parity,
                                  boolean flowControl) {
        char sfcr = 0;

        // Parity codes 1 to 4 set bit 3 plus code-1 in bits 4 and 5 (0x08, 0x18, 0x28, 0x38). Any
        // other code leaves the parity bits clear.
        switch (parity) {
            case 1:
                sfcr = (char) (sfcr | 8);
                break;
            case 2:
                sfcr = (char) (sfcr | 24);
                break;
            case 3:
                sfcr = (char) (sfcr | 40);
                break;
            case 4:
                sfcr = (char) (sfcr | 56);
        }

        if (stopBits == 2) {
            sfcr = (char) (sfcr | 4);
        }

        switch (dataBits) {
            case 5:
                sfcr = (char) (sfcr | 0);
                break;
            case 6:
                sfcr = (char) (sfcr | 1);
                break;
            case 7:
                sfcr = (char) (sfcr | 2);
                break;
            case 8:
                sfcr = (char) (sfcr | 3);
        }

        // Bits 6 and 7 are always set. For 8 data bits, 1 stop bit and no parity, the byte is
        // 0xC3.
        sfcr = (char) (sfcr | 192);


        int value = (sfcr << 8) | 0x9c | 0;
        final char index = (char) getBaudDivisor(baudRate);
        // The index holds the divisor byte in its high byte and the band code ORed with 0x88 in
        // its low byte. For 9600 baud, the low 16 bits are 0xB28A.
        int cdiv = (0x88 | 0 | (index << 8) | (getBaudPrescaler(baudRate) & 255));

        int sfct = UsbTransfer.controlWrite(conn, REQ_LINE_FORMAT, value, cdiv);

        if (flowControl) {
            updateDtrRts(conn, 4 | 2, 0);
        }

        return sfct >= 0;
    }

    /**
     * Called by setSerialConfig. It writes the line-control and clock values in one transfer, then
     * the flow-control register, then adjusts RTS. It returns true only when every step succeeded.
     */
    private boolean setBaudRate(@NonNull UsbDeviceConnection conn,
                                int baudRate,
                                int dataBits,
                                int stopBits,
                                int parity,
                                boolean flowControl) {
        char lcr = 0;
        switch (parity) {
            case 0:
                lcr = (char) lcr;
                break;
            case 1:
                lcr = (char) (lcr | 8);
                break;
            case 2:
                lcr = (char) (lcr | 24);
                break;
            case 3:
                lcr = (char) (lcr | 40);
                break;
            case 4:
                lcr = (char) (lcr | 56);
        }

        // Unlisted data-bit counts fall back to 8.
        switch (dataBits) {
            case 5:
                lcr = (char) (lcr | 0);
                break;
            case 6:
                lcr = (char) (lcr | 1);
                break;
            case 7:
                lcr = (char) (lcr | 2);
                break;
            case 8:
            default:
                lcr = (char) (lcr | 3);
        }

        if (stopBits == 2) {
            lcr = (char) (lcr | 4);
        }

        lcr = (char) (lcr | 192);

        final char index = (char) 156;
        // For 8N1 this is 0xC39C: the line byte 0xC3 above the fixed low byte 156 (0x9C).
        int indexOfLcr = (lcr << 8) | index;

        int clock;
        int prescaler;

        // These rates use a fixed clock selector of 7 with a 12 MHz clock. Any other rate picks
        // one of four bands by threshold.
        switch (baudRate) {
            case 256000:
            case 307200:
            case 921600:
            case 2400000:
            case 4000000:
            case 6000000:
                // Example: 921600 at 12000000 gives divisor 13, since 13 overshoots by 1476 and 14
                // undershoots by 64458. The low 16 bits of the clock value are 0xF387.
                prescaler = 7;
                clock = 12000000;
                break;
            default:
                // Each band picks a clock whose quotient fits a byte. For example, 115200 falls in
                // the top band (6000000, code 3) and 9600 in the second (750000, code 2).
                if (baudRate > 23529) {
                    prescaler = 3;
                    clock = 6000000;
                } else if (baudRate > 2941) {
                    prescaler = 2;
                    clock = 750000;
                } else if (baudRate > 367) {
                    prescaler = 1;
                    clock = 93750;
                } else {
                    prescaler = 0;
                    clock = 11719;
                }
        }
        int value = 128 | 0;

        int sfct;
        byte divisor = (byte) (clock / baudRate);

        int realFact;
        // A quotient that truncates to 0 (rate above the clock) or to 255 has no usable divisor,
        // and the call fails.
        if (divisor != 0 && (divisor & 255) != 255) {
            realFact = clock / (divisor & 255);
            // Rounds to the divisor whose real rate is nearer. For 9600 at 750000, divisor 78
            // gives 9615 (15 over) and 79 gives 9493 (107 under), so 78 stays.
            if ((realFact - baudRate) > baudRate - (clock / ((divisor & 255) + 1))) {
                divisor = (byte) (divisor + 1);
            }


            // Puts 256 minus the divisor in the high byte and 0x80 plus the band code in the low
            // byte. For 9600 the low 16 bits are 0xB282; for 115200 (divisor 52) they are 0xCC83.
            int value2 = value | prescaler | (((byte) (256 - (divisor & 255))) << 8);

            sfct = UsbTransfer.controlWrite(conn, REQ_LINE_FORMAT, indexOfLcr, value2);
            if (sfct < 0) {
                sfct = -1;
            } else {
                if (flowControl) {
                    // The flow-control register is written even when flow control is off, so an
                    // earlier enable is undone.
                    sfct = UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x2727, 257);
                } else {
                    sfct = UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x2727, 0);
                }

                if (sfct < 0) {
                    sfct = -1;
                } else {
                    if (flowControl) {
                        sfct = updateDtrRts(conn, 4, 0);
                    } else if (IntModemStore.getInstance().getFlow(usbDevice,0)) {
                        sfct = updateDtrRts(conn, 0, 4);
                    }

                    if (sfct < 0) {
                        sfct = -1;
                    } else {
                        // The flag is stored only after every write succeeded, so a failure leaves
                        // the earlier flow setting recorded.
                        IntModemStore.getInstance().setFlow(usbDevice,0, flowControl);
                        sfct = 1;
                    }
                }
            }


        } else {
            sfct = -1;
        }

        return sfct >= 0;
    }

    /**
     * Sends the complement of the modem value, so a set flag goes out as a cleared bit. For
     * example, DTR alone (0x20) sends ~0x20, whose low byte is 0xDF.
     */
    private static int writeModemControl(@NonNull UsbDeviceConnection conn, int status) {
        int state = ~status;
        return UsbTransfer.controlWrite(conn, REQ_MODEM_CONTROL, state, 0);
    }

    /**
     * Returns 256 minus the rounded clock divisor, using the same bands as setBaudRate. It returns
     * a fixed byte for 307200 and 921600, and 0 when the truncated quotient byte is 0 or -1.
     * Example: 115200 gives 6000000 / 115200 = 52, kept after rounding, so the result is 204 as a
     * byte.
     */
    private static byte getBaudDivisor(int baudRate) {
        byte divisor;
        if (baudRate != 307200) {
            if (baudRate != 921600) {
                long factor;
                if (baudRate > 23529) {
                    factor = 6000000L;
                } else if (baudRate > 2941) {
                    factor = 750000L;
                } else if (baudRate > 367) {
                    factor = 93750L;
                } else {
                    factor = 11719L;
                }
                long baud = baudRate;
                byte division = (byte) (int) (factor / baud);
                if (division != 0 && division != -1) {
                    int unsignedDivision = division & 0xff;
                    divisor = (byte) (256 - ((factor / unsignedDivision - baud > baud - factor / (unsignedDivision + 1)
                            ? (byte) (division + 1) : division) & 0xff));
                } else {
                    divisor = 0;
                }
            } else {
                divisor = -13;
            }
        } else {
            divisor = -39;
        }
        return divisor;
    }

    /**
     * Returns the band code that setBaudRate also uses: 3 above 23529 baud, 2 above 2941, 1 above
     * 367, otherwise 0, and 7 for 307200 and 921600. When the truncated quotient byte is 0 it
     * returns 0.
     */
    private static byte getBaudPrescaler(int baudRate) {
        int prescaler = 0;
        int clock;
        if (baudRate != 307200 && baudRate != 921600) {
            long factor;
            if (baudRate > 23529) {
                clock = 3;
                factor = 6000000L;
            } else if (baudRate > 2941) {
                clock = 2;
                factor = 750000L;
            } else if (baudRate > 367) {
                clock = 1;
                factor = 93750L;
            } else {
                factor = 11719L;
                clock = 0;
            }
            long baud = baudRate;
            byte division = (byte) (int) (factor / baud);
            if (division == 0 || division == 255) {
                return (byte) prescaler;
            }
            int unsignedDivision = division & 0xff;
            long over = factor / unsignedDivision - baud;
            long under = baud - factor / (unsignedDivision + 1);
            int comparison = Long.compare(over, under);
        } else {
            clock = 7;
        }
        prescaler = clock;
        return (byte) prescaler;
    }

    @Override
    public ByteBuffer extractPayload(byte[] data, int length) {
        // There is no framing to strip: the first length bytes of the transfer are the payload,
        // wrapped without copying.
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection conn, int serialIndex, byte[] data, int length) {
        // A packet is handled only when a listener is set and it has at least 4 bytes. Its first
        // byte selects the kind.
        if (modemListener != null && Math.min(data.length, length) >= 4) {
            byte type = data[0];
            if (type == 8) {
                // The modem lines come from the low nibble of the complemented third byte. For
                // example, data[2] = 0x0D gives ~0x0D & 0xF = 2, so only the second flag passed to
                // the listener is true.
                byte status = (byte) (~data[2] & 0xf);
                if (status != lastModemStatus) {
                    lastModemStatus = status;
                    // Flags are passed in bit order 8, 2, 1, 4, and only when the nibble differs
                    // from the last one reported.
                    modemListener.onStatusChanged(serialIndex, (status & 8) != 0, (status & 2) != 0,
                            (status & 1) != 0, (status & 4) != 0);
                }
            } else if (type == 2) {
                // Each error is counted for this index before the listener is called, so
                // getErrorCount already includes it during the callback.
                countOverrunError(serialIndex);
                modemListener.onOverrunError(serialIndex);
            } else if (type == 4) {
                countParityError(serialIndex);
                modemListener.onParityError(serialIndex);
            } else if (type == 68) {
                countFrameError(serialIndex);
                modemListener.onFrameError(serialIndex);
            } else {
                Logger.log("unknown status");
            }
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        // Must run before sendData and the DTR/RTS calls. Calling it again resets the error
        // counters to 0 for indexes below getSerialCount.
        this.chipInfo = chipInfo;
        usbDevice = chipInfo.getDevice();
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        return false;
    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection conn) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection conn, int index, GPIO_VALUE value) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection conn, int index, boolean enable, GPIO_DIR dir) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean openDevice(@NonNull UsbDeviceConnection conn, @NonNull UsbDevice device) {
        byte[] buffer = new byte[8];
        // Runs a fixed vendor sequence. The && chain stops at the first failed transfer and
        // returns false without sending the later steps. All reads go into the one buffer, and
        // their contents are not examined.
        return UsbTransfer.controlReadTimeout(conn, REQ_INIT, 0, 0, buffer, 2) >= 0
                && UsbTransfer.controlWrite(conn, REQ_LINE_FORMAT, 0, 0) >= 0
                && UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x1312, 55682) >= 0
                && UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x0f2c, 7) >= 0
                && UsbTransfer.controlReadTimeout(conn, REQ_READ_REG, 0x2518, 0, buffer, 20) >= 0
                && UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x2727, 0) >= 0
                && UsbTransfer.controlReadTimeout(conn, REQ_READ_REG, 0x0706, 0, buffer, 20) >= 0;
    }

    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection conn, @NonNull UsbDevice device, int serialIndex,
                                      int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        boolean result;
        // Only serial index 0 exists on this chip; any other index fails without touching the
        // device.
        if (serialIndex != 0) {
            Logger.log("CH340 series only support one serial!");
            result = false;
        } else {
            result = setBaudRate(conn, baudRate, dataBits, stopBits, parity, flowControl);
        }
        return result;
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection conn, @NonNull UsbDevice device, int serialIndex, boolean enable)
            throws ChipException {
        boolean result = true;
        // Bit value 2 in updateDtrRts selects DTR. Only a negative result counts as failure.
        if (enable) {
            if (updateDtrRts(conn, 2, 0) < 0) {
                result = false;
            }
        } else if (updateDtrRts(conn, 0, 2) < 0) {
            result = false;
        }
        return result;
    }

    /**
     * Reads two bytes at 0x1805, changes bit 0 of the first and bit 0x40 of the second, and writes
     * them back as one value with the second byte high. Enabling clears both bits and disabling
     * sets them: bytes {0x01, 0x40} become 0 when enabled, and bytes {0x00, 0x00} become 0x4001
     * when disabled.
     */
    public boolean writeBreak(UsbDeviceConnection conn, boolean enable) {
        boolean result = false;
        byte[] regs = new byte[2];
        // A failed read skips the write and returns false.
        if (UsbTransfer.controlReadTimeout(conn, REQ_READ_REG, 0x1805, 0, regs, 2) >= 0) {
            if (enable) {
                regs[0] &= ~1;
                regs[1] &= ~0x40;
            } else {
                regs[0] |= 1;
                regs[1] |= 0x40;
            }
            if (UsbTransfer.controlWrite(conn, REQ_WRITE_REG_ALT, 0x1805,
                    (regs[1] & 0xff) * 256 + (regs[0] & 0xff) & 0xffff) >= 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection conn, int index) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection conn) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setRts(@NonNull UsbDeviceConnection conn, @NonNull UsbDevice device, int serialIndex, boolean enable)
            throws ChipException {
        boolean result = true;
        // Bit value 4 in updateDtrRts selects RTS.
        if (enable) {
            if (updateDtrRts(conn, 4, 0) < 0) {
                result = false;
            }
        } else if (updateDtrRts(conn, 0, 4) < 0) {
            result = false;
        }
        return result;
    }

    @Override
    public int getGpioCount(UsbDeviceConnection conn) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection conn, @NonNull UsbDevice device, int serialIndex, boolean enable)
            throws ChipException {
        // serialIndex and device are ignored, because the break register belongs to the chip's
        // only port.
        return writeBreak(conn, enable);
    }

}
