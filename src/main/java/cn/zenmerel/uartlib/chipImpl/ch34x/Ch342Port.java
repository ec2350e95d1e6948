/*
 * Serial-chip driver for a USB device that must be bound to a ChipInfo before most calls. bindChip
 * stores that ChipInfo and sizes the inherited per-port error counters. Sending, serial
 * configuration and GPIO calls then pass the ChipInfo to UsbTransfer, SerialConfigurator or
 * GpioHelper. DTR, RTS and break requests go to ChipControl. handleStatusPacket decodes status
 * packets: it picks a code byte by chip model, reports modem-line changes once per change per
 * port, and counts and reports overrun, parity and frame errors through the registered
 * IModemStatus listener. getErrorCount reads those counts back.
 */
package cn.zenmerel.uartlib.chipImpl.ch34x;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.ChipControl;
import cn.zenmerel.uartlib.chipImpl.SerialChip;
import cn.zenmerel.uartlib.chipImpl.SerialConfigurator;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipInfoBuilder;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioHelper;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * State is the per-port last modem status, the listener and the bound ChipInfo. ChipInfo stays
 * null until bindChip runs, and every method that checks it throws ChipException or returns false
 * instead of calling a helper.
 */
public class Ch342Port extends ErrorCounters implements SerialChip {

    /**
     * Maps a port index to the last 4-bit modem status passed to the listener. It is written only
     * in handleStatusPacket and is never cleared, not even by bindChip.
     */
    private HashMap<Integer, Byte> lastStatusByIndex;

    /**
     * While this is null, handleStatusPacket returns at once, so errors are neither counted nor
     * reported.
     */
    private IModemStatus statusListener;

    private ChipInfo chipInfo;

    /**
     * Bit positions in the inverted, masked status byte: CTS is bit 0, DSR bit 1, RI bit 2 and DCD
     * bit 3. STATUS_MASK keeps exactly those four bits.
     */
    private final static byte CTS_FLAG = (byte) 0x01;
    private final static byte DSR_FLAG = (byte) 0x02;
    private final static byte RI_FLAG = (byte) 0x04;
    private final static byte DCD_FLAG = (byte) 0x08;
    private final static byte STATUS_MASK = (byte) 0x0F;

    /**
     * Only allocates the status map. chipInfo stays null here, so the send, GPIO and configuration
     * calls fail until bindChip is called.
     */
    public Ch342Port() {
        Logger.logDebug("CH342 serial port created!");
        lastStatusByIndex = new HashMap<>();
    }

    @Override
    public int getErrorCount(int portIndex, SerialErrorType errorType) {
        if (errorType == null) {
            return -1;
        } else if (errorType == SerialErrorType.OVERRUN) {
            return getOverrunErrors(portIndex);
        } else if (errorType == SerialErrorType.PARITY) {
            return getParityErrors(portIndex);
        } else if (errorType == SerialErrorType.FRAME) {
            return getFrameErrors(portIndex);
        } else {
            return -2;
        }
    }

    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buffer, int length, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UsbTransfer.sendBulkData(connection, chipInfo, portIndex, buffer, length, timeout);
    }

    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice device, ChipModel type) {
        return ChipInfoBuilder.buildChipInfo(device, type);
    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int index) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        short pinValue = GpioHelper.getGpioValueMask(connection, chipInfo);
        return (pinValue & (short) (0x01 << index)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    @Override
    public ByteBuffer extractPayload(byte[] buff, int length) {
        // Wraps the caller's array without copying it. Position is 0 and length becomes the limit.
        // A length below 0 or above buff.length makes ByteBuffer.wrap
        // throw IndexOutOfBoundsException.
        return ByteBuffer.wrap(buff, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buff, int len) {
        if (statusListener == null) {
            return;
        }
        // Only the first len bytes count as received, and a len past the array end is
        // clamped to its length. Packets under 4 bytes carry no status and are dropped.
        int length = Math.min(buff.length, len);
        if (length < 4) {
            //小于4字节，无意义的数据
            return;
        }
        byte digit = buff[0];
        // The model is asked from ChipTypeDetector on every packet instead of being taken from
        // chipInfo.
        ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        // A CH344L packet is dropped unless byte 0 is 0x00, and its code is then byte 1. CH344Q
        // takes byte 1 with no check, and any other model keeps byte 0. Example: on CH344L the
        // packet 00 08 xx yy gives code 0x08.
        if (chipType == ChipModel.CHIP_CH344L) {
            if (digit != 0x00) {
                return;
            }
            digit = buff[1];
        } else if (chipType == ChipModel.CHIP_CH344Q) {
            digit = buff[1];
        }
        if (digit == 0x08) { // modem status changed
            // The status byte is the last valid byte of the packet and is active-low, so it is
            // inverted and cut to the low 4 bits. Example: a last byte of 0xF6 inverts to 0x09,
            // which means CTS and DCD are set and DSR and RI are clear.
            byte newStatus = (byte) ((~buff[length - 1]) & STATUS_MASK);
            // The last status is kept per portIndex so a repeated report of the same lines is not
            // passed on. The first report for an index always notifies.
            if (lastStatusByIndex.containsKey(portIndex)) {
                Byte previous = lastStatusByIndex.get(portIndex);
                // previous is a Byte and newStatus a byte, so == unboxes and compares values, not
                // references.
                if (previous != null && previous == newStatus) {
                    return; // Status unchanged, skip notifying
                }
            }

            // The map is updated before the listener runs, so the new state stays recorded even if
            // the listener throws.
            lastStatusByIndex.put(portIndex, newStatus);
            Logger.logDebug("---changed!");
            // Arguments go in the order DCD, DSR, CTS, RI, not in bit order. With status 0x09 they
            // are true, false, true, false.
            statusListener.onStatusChanged(portIndex,
                    (newStatus & DCD_FLAG) != 0,
                    (newStatus & DSR_FLAG) != 0,
                    (newStatus & CTS_FLAG) != 0,
                    (newStatus & RI_FLAG) != 0);
        } else if (digit == 0x02) { // overrun error
            // Codes are compared as whole bytes, so 0x44 reaches only the frame branch and never
            // the parity test for 0x04. Error reports are not deduplicated: each packet counts
            // once.
            countOverrunError(portIndex);
            statusListener.onOverrunError(portIndex);
        } else if (digit == 0x04) { // parity error
            countParityError(portIndex);
            statusListener.onParityError(portIndex);
        } else if (digit == 0x44) { // frame error
            countFrameError(portIndex);
            statusListener.onFrameError(portIndex);
        } else {
            //未知状态码，不处理
            Logger.logDebug("unknown status");
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        // Setting null turns off all status handling, error counting included.
        this.statusListener = listener;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        // initCounters is called with the chip's serial count on every bind. lastStatusByIndex
        // keeps its entries, so the first report after a rebind is compared with the old status.
        this.chipInfo = chipInfo;
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        // Returns false whatever chip is bound.
        return false;
    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.isGpioSupported(connection, chipInfo);
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int gpioBit, GPIO_VALUE gpioValue) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.setGpioValue(connection, chipInfo, gpioBit, gpioValue);
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int gpioBit, boolean enable, GPIO_DIR gpioDir) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.configureGpio(connection, chipInfo, gpioBit, enable, gpioDir);
    }

    @Override
    public boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device) {
        // Does no USB work and always returns true.
        return true;
    }

    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, int baudRate, int dataBit, int stopBit, int parity, boolean enableSetRts) {
        // Unlike the other chipInfo checks, this one logs and returns false instead of throwing,
        // so the boolean result is the only sign of failure.
        if (chipInfo == null) {
            Logger.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, portIndex, baudRate, dataBit, stopBit, parity, enableSetRts, chipInfo);
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean enable) {
        // Does not read chipInfo, so no bind check applies.
        return ChipControl.setDtr(connection, device, portIndex, enable);
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioBit) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.getGpioStatus(connection, chipInfo, gpioBit);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // getGpioCount repeats the null check and gets the count from GpioHelper. That count sets
        // how many entries the list holds.
        int numberOfGpios = getGpioCount(connection);
        return GpioHelper.getGpioStatusList(connection, chipInfo, numberOfGpios);
    }

    @Override
    public boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean enable) {
        return ChipControl.setRts(connection, device, portIndex, enable);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.getGpioCount(connection, chipInfo);
    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean enable) throws ChipException {
        // Break goes through ChipControl.setPortEnable with enable as given and the bound chip's
        // model.
        return ChipControl.setPortEnable(connection, device, portIndex, enable, chipInfo.getChipType());
    }
}
