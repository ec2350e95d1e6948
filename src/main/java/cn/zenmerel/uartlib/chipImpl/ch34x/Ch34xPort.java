/*
 * Serial-chip driver for a USB device that works once a ChipInfo is bound. bindChip stores the
 * ChipInfo and calls initCounters with its serial count. Send, serial-configuration and GPIO calls
 * are then forwarded with it to UsbTransfer, SerialConfigurator and GpioHelper, while DTR, RTS and
 * break go to ChipControl. handleStatusPacket matches a code byte against public constants other
 * classes can read. It reports modem-line changes once per change per port, and it counts and
 * reports overrun, parity and frame errors through the IModemStatus listener. getErrorCount
 * returns those counts.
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
 * Without a constructor, chipInfo and the listener both start null. Every method that checks
 * chipInfo fails with ChipException or false until bindChip runs.
 */
public class Ch34xPort extends ErrorCounters implements SerialChip {

    /**
     * Created at declaration. It maps each port index to the last 4-bit modem status delivered,
     * and only handleStatusPacket writes it.
     */
    private HashMap<Integer, Byte> lastStatusByIndex = new HashMap<>();
    /**
     * When this is null, handleStatusPacket returns before doing anything, so no errors are
     * counted either.
     */
    private IModemStatus statusListener;
    private ChipInfo chipInfo;

    //状态处理
    private final static byte CTS_FLAG = (byte) 0x01;
    /**
     * In the inverted, masked status byte, CTS is bit 0, DSR bit 1, RI bit 2 and DCD bit 3.
     * STATUS_MASK keeps those four.
     */
    private final static byte DSR_FLAG = (byte) 0x02;
    private final static byte RI_FLAG = (byte) 0x04;
    private final static byte DCD_FLAG = (byte) 0x08;
    private final static byte STATUS_MASK = (byte) 0x0F;
    //状态是否变化
    public final static byte STATUS_CHANGED_BIT = (byte) 0x08;
    //帧错
    public final static byte FRAME_ERROR_CODE = (byte) 0x44;
    //校验错
    public final static byte PARITY_ERROR_CODE = (byte) 0x04;
    //溢出
    public final static byte OVERRUN_ERROR_CODE = (byte) 0x02;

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
        // The caller's array is shared, not copied. The buffer runs from 0 to length. An
        // out-of-range length makes ByteBuffer.wrap throw
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(buff, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buff, int len) {
        if (statusListener == null) {
            return;
        }
        // Data past len is ignored, and a len beyond the array is clamped to its length.
        // Anything shorter than 4 bytes is dropped.
        int length = Math.min(buff.length, len);
        if (length < 4) {
            //小于4字节，无意义的数据
            return;
        }
        byte digit = buff[0];
        // ChipTypeDetector is asked on every packet, so the model comes from the connection and
        // device, not from chipInfo's stored type.
        ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        // A CH344L packet must begin with 0x00 or it is ignored, and its code is then byte 1.
        // CH344Q uses byte 1 with no check, and other models use byte 0. Example: CH344Q packet 7F
        // 02 xx yy gives the overrun code 0x02.
        if (chipType == ChipModel.CHIP_CH344L) {
            if (digit != 0x00) {
                return;
            }
            digit = buff[1];
        } else if (chipType == ChipModel.CHIP_CH344Q) {
            digit = buff[1];
        }
        if (digit == STATUS_CHANGED_BIT) {
            // The last valid byte holds the modem lines active-low, so it is inverted and masked
            // to 4 bits. Example: a last byte of 0xF6 becomes 0x09, so DCD and CTS are reported set
            // and DSR and RI clear.
            byte newStatus = (byte) ((~buff[length - 1]) & STATUS_MASK);
            // Skipping is only possible once a port has a stored status, so each index's first
            // report always notifies. The Byte-to-byte == unboxes and compares values.
            if (lastStatusByIndex.containsKey(portIndex)) {
                Byte previous = lastStatusByIndex.get(portIndex);
                if (previous != null && previous == newStatus) {
                    return; // Status unchanged, skip notifying
                }
            }

            // Recorded before notifying, so the state is kept even if the listener throws.
            lastStatusByIndex.put(portIndex, newStatus);
            Logger.logDebug("---changed!");
            // The order is DCD, DSR, CTS, RI, not bit order. Example: status 0x0C gives true,
            // false, false, true.
            statusListener.onStatusChanged(portIndex,
                    (newStatus & DCD_FLAG) != 0,
                    (newStatus & DSR_FLAG) != 0,
                    (newStatus & CTS_FLAG) != 0,
                    (newStatus & RI_FLAG) != 0);
        } else if (digit == OVERRUN_ERROR_CODE) {
            // Whole-byte matching keeps FRAME_ERROR_CODE 0x44 out of the parity branch for 0x04.
            // Errors are not deduplicated, so every packet counts once.
            countOverrunError(portIndex);
            statusListener.onOverrunError(portIndex);
        } else if (digit == PARITY_ERROR_CODE) {
            countParityError(portIndex);
            statusListener.onParityError(portIndex);
        } else if (digit == FRAME_ERROR_CODE) {
            countFrameError(portIndex);
            statusListener.onFrameError(portIndex);
        } else {
            //未知状态码，不处理
            Logger.logDebug("unknown status");
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        // Null turns off every status report and stops error counting.
        this.statusListener = listener;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        // initCounters runs with the serial count on each bind, but lastStatusByIndex is not
        // cleared, so old per-port status survives a rebind.
        this.chipInfo = chipInfo;
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        // Returns false for any bound chip.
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
        // Performs no USB work and always returns true.
        return true;
    }

    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, int baudRate, int dataBit, int stopBit, int parity, boolean enableSetRts) {
        // Unlike the throwing checks elsewhere, this one logs and returns false, so callers learn
        // of the missing bind only from the result.
        if (chipInfo == null) {
            Logger.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, portIndex, baudRate, dataBit, stopBit, parity, enableSetRts, chipInfo);
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean enable) {
        // Does not read chipInfo, so no bind check happens here.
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
        // getGpioCount repeats the chipInfo check and returns the count that sets the list length.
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
        // Uses the bound chip's model with enable when calling ChipControl.setPortEnable.
        return ChipControl.setPortEnable(connection, device, portIndex, enable, chipInfo.getChipType());
    }
}
