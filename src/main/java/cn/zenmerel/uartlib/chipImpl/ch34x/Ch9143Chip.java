/*
 * Holds the serial-chip binding whose line-level work goes through shared helpers: bulk sends go
 * through UsbTransfer, line settings through SerialConfigurator, and DTR, RTS and break through
 * ChipControl. buildChipInfo produces the ChipInfo, and bindChip must receive it before sendData,
 * setSerialConfig or setBreak are called, because those three read the stored chipInfo. openDevice
 * does no setup of its own. Incoming bulk data is passed on unchanged, since hasPacketFraming
 * reports false and extractPayload only wraps the bytes.
 */
package cn.zenmerel.uartlib.chipImpl.ch34x;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.ChipControl;
import cn.zenmerel.uartlib.chipImpl.SerialConfigurator;
import cn.zenmerel.uartlib.chipImpl.SerialChip;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipInfoBuilder;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Serial-chip binding that forwards bulk sends, line settings, DTR and RTS to shared helpers. The
 * GPIO, getGpioCount and isGpioSupported methods always throw "Not support yet!", so callers must not
 * rely on them for this chip.
 */
public class Ch9143Chip extends ErrorCounters implements SerialChip {
    /**
     * Null until bindChip runs. sendData throws and setSerialConfig returns false while it is
     * null, so buildChipInfo followed by bindChip is the required setup order.
     */
    private ChipInfo chipInfo;
    /**
     * Replaced by each setModemStatusListener call, and null is accepted. handleStatusPacket
     * returns at once when it is null.
     */
    private IModemStatus modemListener;
    private HashMap<Integer, Byte> statusMap;
    private static final byte MASK_LOW_NIBBLE = (byte) 0x0F;
    private static final byte CTS_FLAG = 0x01;
    private static final byte DSR_FLAG = 0x02;
    private static final byte RI_FLAG = 0x04;
    private static final byte DCD_FLAG = 0x08;

    /**
     * Only the status map is created here. The per-port error counters from ErrorCounters are not
     * sized until bindChip calls initCounters with the serial count.
     */
    public Ch9143Chip() {
        super();
        Logger.debug("CH9143 serial port created!");
        this.statusMap = new HashMap<>();
    }

    @Override
    public int getErrorCount(final int portIndex, final SerialErrorType serialErrorType) {
        // Returns the fixed value -2 for every port and error type, without reading the counters
        // set up in bindChip.
        return -2;
    }

    @Override
    public int sendData(@NonNull final UsbDeviceConnection usbDeviceConnection, final int portIndex, final byte[] data, final int length, final int timeout) throws ChipException {
        // Fails before any USB transfer is tried, so a missing bindChip call shows up as a
        // ChipException and not as a failed write.
        if (this.chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The transfer is addressed through the bound chipInfo and portIndex, and the helper's
        // return value goes back to the caller as it is.
        return UsbTransfer.sendBulkData(usbDeviceConnection, this.chipInfo, portIndex, data, length, timeout);
    }

    @Override
    public ChipInfo buildChipInfo(@NonNull final UsbDevice usbDevice, final ChipModel chipType) {
        // May return null when the device's endpoints do not form valid groups. A non-null result
        // is what bindChip expects next.
        return ChipInfoBuilder.buildChipInfo(usbDevice, chipType);
    }

    @Override
    public GPIO_VALUE getGpioValue(final UsbDeviceConnection usbDeviceConnection, final int pin) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public ByteBuffer extractPayload(final byte[] data, final int length) {
        // ByteBuffer.wrap shares the caller's array without copying, with position 0 and limit
        // length. If the array is reused for the next read before the buffer is consumed, the
        // payload changes with it.
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull final UsbDeviceConnection usbDeviceConnection, final int portIndex, final byte[] data, final int length) {
        if (null == this.modemListener) {
            return;
        }
    }

    @Override
    public void setModemStatusListener(final IModemStatus modemListener) {
        // Passing null turns off status handling, because handleStatusPacket checks for null
        // first.
        this.modemListener = modemListener;
    }

    @Override
    public void bindChip(@NonNull final ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // Counters are sized from the bound chip's serial count, so each bindChip call resets them
        // to match the new ChipInfo.
        this.initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        // False here matches extractPayload returning the received bytes whole, with no header to
        // strip.
        return false;
    }

    @Override
    public boolean isGpioSupported(final UsbDeviceConnection usbDeviceConnection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioValue(final UsbDeviceConnection usbDeviceConnection, final int pin, final GPIO_VALUE value) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioDirection(final UsbDeviceConnection usbDeviceConnection, final int pin, final boolean enable, final GPIO_DIR dir) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean openDevice(@NonNull final UsbDeviceConnection usbDeviceConnection, @NonNull final UsbDevice usbDevice) {
        // Always reports success without touching the connection, so open-time failures can only
        // appear in later calls.
        return true;
    }

    @Override
    public boolean setSerialConfig(@NonNull final UsbDeviceConnection usbDeviceConnection, @NonNull final UsbDevice usbDevice, final int portIndex, final int baudRate, final int dataBits, final int stopBits, final int parity, final boolean flowControl) {
        // Unlike sendData, a missing binding is only logged and reported as false, not thrown.
        if (this.chipInfo == null) {
            Logger.debug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(usbDeviceConnection, usbDevice, portIndex, baudRate, dataBits, stopBits, parity, flowControl, this.chipInfo);
    }

    @Override
    public boolean setDtr(@NonNull final UsbDeviceConnection usbDeviceConnection, @NonNull final UsbDevice usbDevice, final int portIndex, final boolean enable) throws ChipException {
        // Does not depend on chipInfo, so DTR can be changed before bindChip.
        return ChipControl.setDtr(usbDeviceConnection, usbDevice, portIndex, enable);
    }

    @Override
    public GPIO_Status getGpioStatus(final UsbDeviceConnection usbDeviceConnection, final int pin) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(final UsbDeviceConnection usbDeviceConnection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setRts(@NonNull final UsbDeviceConnection usbDeviceConnection, @NonNull final UsbDevice usbDevice, final int portIndex, final boolean enable) throws ChipException {
        // Like setDtr, this works without a bound chipInfo.
        return ChipControl.setRts(usbDeviceConnection, usbDevice, portIndex, enable);
    }

    @Override
    public int getGpioCount(final UsbDeviceConnection usbDeviceConnection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setBreak(@NonNull final UsbDeviceConnection usbDeviceConnection, @NonNull final UsbDevice usbDevice, final int portIndex, final boolean enable) throws ChipException {
        // Break is routed to ChipControl.setPortEnable with the bound chip type. chipInfo is
        // dereferenced without a check, so bindChip must have run first.
        return ChipControl.setPortEnable(usbDeviceConnection, usbDevice, portIndex, enable, this.chipInfo.getChipType());
    }
}
