/*
 * Serial-chip driver for a USB device that must be bound to a ChipInfo before most operations.
 * bindChip stores the ChipInfo and calls initCounters with its serial count. Sends, serial
 * configuration and GPIO requests are then forwarded with that ChipInfo to UsbTransfer,
 * SerialConfigurator and GpioHelper. DTR, RTS and break go to ChipControl. handleStatusPacket
 * turns status packets into listener calls: it reports modem-line changes only when a port's lines
 * differ from their last report, and it counts each overrun, parity and frame error so
 * getErrorCount can return the totals.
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
 * chipInfo is null until bindChip. Every method that checks it throws ChipException or returns
 * false instead of calling a helper.
 */
public class Ch344Port extends ErrorCounters implements SerialChip {

    /**
     * Holds, per port index, the last 4-bit modem status given to the listener. Only
     * handleStatusPacket writes it, and nothing clears it.
     */
    private HashMap<Integer, Byte> lastStatusByIndex;
    /**
     * While this is null, status packets are ignored entirely, including error counting.
     */
    private IModemStatus statusListener;
    private ChipInfo chipInfo;

    //状态处理
    private final static byte CTS_FLAG = (byte) 0x01;
    /**
     * After inversion and masking, CTS is bit 0, DSR bit 1, RI bit 2 and DCD bit 3. The mask keeps
     * only these.
     */
    private final static byte DSR_FLAG = (byte) 0x02;
    private final static byte RI_FLAG = (byte) 0x04;
    private final static byte DCD_FLAG = (byte) 0x08;
    private final static byte STATUS_MASK = (byte) 0x0F;

    /**
     * Creates the status map only. chipInfo is left null, so bindChip is still needed before
     * sending, GPIO or serial configuration.
     */
    public Ch344Port() {
        Logger.logDebug("CH344 serial port created!");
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
        // Wraps buff without copying. Position is 0 and the limit is length.
        // ByteBuffer.wrap throws IndexOutOfBoundsException if length is negative or
        // exceeds buff.length.
        return ByteBuffer.wrap(buff, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buff, int len) {
        if (statusListener == null) {
            return;
        }
        // Bytes past len are not data, and a len larger than the array is clamped. Fewer
        // than 4 bytes cannot hold a status and are dropped.
        int length = Math.min(buff.length, len);
        if (length < 4) {
            //小于4字节，无意义的数据
            return;
        }
        byte digit = buff[0];
        // The model is asked from ChipTypeDetector on each packet instead of being read from
        // chipInfo.
        ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        // CH344L packets must start with 0x00 or they are dropped, and their code is in byte 1.
        // CH344Q takes byte 1 without that check. Other chip types use byte 0.
        if (chipType == ChipModel.CHIP_CH344L) {
            if (digit != 0x00) {
                return;
            }
            digit = buff[1];
        } else if (chipType == ChipModel.CHIP_CH344Q) {
            digit = buff[1];
        }
        if (digit == 0x08) { // modem status changed
            // The modem lines are in the last valid byte, active-low. It is inverted and masked to
            // the low 4 bits. Example: 0xF6 gives 0x09, so CTS and DCD are set and DSR and RI are
            // clear.
            byte newStatus = (byte) ((~buff[length - 1]) & STATUS_MASK);
            // Only a port with a stored status can be skipped, so the first report for each index
            // always reaches the listener. A Byte is compared with a byte here, which unboxes and
            // compares values.
            if (lastStatusByIndex.containsKey(portIndex)) {
                Byte previous = lastStatusByIndex.get(portIndex);
                if (previous != null && previous == newStatus) {
                    return; // Status unchanged, skip notifying
                }
            }

            // The map is written before the listener call, so the new state is kept even if the
            // listener throws.
            lastStatusByIndex.put(portIndex, newStatus);
            Logger.logDebug("---changed!");
            // The listener gets DCD, DSR, CTS, RI in that order. Example: status 0x06 gives false,
            // true, false, true.
            statusListener.onStatusChanged(portIndex,
                    (newStatus & DCD_FLAG) != 0,
                    (newStatus & DSR_FLAG) != 0,
                    (newStatus & CTS_FLAG) != 0,
                    (newStatus & RI_FLAG) != 0);
        } else if (digit == 0x02) { // overrun error
            // Codes are matched as whole bytes, so 0x44 is a frame error and never a parity error.
            // Errors are not deduplicated: each packet adds one to the count.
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
        // Passing null stops all status handling, including error counting.
        this.statusListener = listener;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        // Each bind calls initCounters with the serial count. lastStatusByIndex keeps its old
        // entries across binds.
        this.chipInfo = chipInfo;
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        // Fixed at false for this class.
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
        // Touches neither argument and always reports success.
        return true;
    }

    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, int baudRate, int dataBit, int stopBit, int parity, boolean enableSetRts) {
        // This check logs and returns false instead of throwing, so a false result is the only
        // failure signal.
        if (chipInfo == null) {
            Logger.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, portIndex, baudRate, dataBit, stopBit, parity, enableSetRts, chipInfo);
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean enable) {
        // chipInfo is not read, so this call has no bind check.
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
        // getGpioCount checks chipInfo again, and its count sets the length of the returned list.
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
        // Forwards enable and the bound chip's model to ChipControl.setPortEnable.
        return ChipControl.setPortEnable(connection, device, portIndex, enable, chipInfo.getChipType());
    }
}
