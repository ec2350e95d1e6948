/*
 * Drives USB serial chips without packet framing. sendData passes the caller's buffer to
 * UsbTransfer.sendBulkData unchanged, and extractPayload wraps received bytes as they are.
 * bindChip stores the ChipInfo that configuration, break control, GPIO and sending read, and sets
 * up per-port error counters. GPIO calls delegate to GpioHelper after that check.
 * handleStatusPacket finds the status byte according to the chip model detected on each call, then
 * reports deduplicated modem-line changes or counts and forwards serial errors.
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
 *  USB串口通信芯片 CH9101/CH344L/CH344Q
 */
public class CH9101Chip extends ErrorCounters implements SerialChip {
    private static final byte MASK_ALL = 15;
    /**
     * These masks are applied to the inverted low nibble built in handleStatusPacket, and each one
     * selects a single modem line.
     */
    private static final byte MASK_DSR = 2;
    private static final byte MASK_RI = 4;
    private static final byte MASK_DCD = 8;
    private static final byte MASK_CTS = 1;
    private ChipInfo chipInfo;
    private IModemStatus modemStatusListener;
    /**
     * Maps a port index to the last modem nibble reported for it, so identical change packets are
     * reported once.
     */
    private HashMap<Integer, Byte> lastStatus;

    public CH9101Chip() {
        Logger.debug("CH9101 serial port created!");
        lastStatus = new HashMap<>();
    }

    /**
     * Returns -1 for a null type, the ErrorCounters total for OVERRUN, PARITY or FRAME, and -2 for
     * anything else.
     */
    @Override
    public int getErrorCount(int portIndex, SerialErrorType error) {
        if (error == null) {
            return -1;
        }
        if (error == SerialErrorType.OVERRUN) {
            return getOverrunErrors(portIndex);
        }

        if (error == SerialErrorType.PARITY) {
            return getParityErrors(portIndex);
        }

        if (error == SerialErrorType.FRAME) {
            return getFrameErrors(portIndex);
        }

        return -2;
    }



    @Override
    public boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device) {
        return true;
    }

    /**
     * Returns false without touching the device until bindChip has stored chipInfo.
     */
    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        if (chipInfo == null) {
            Logger.debug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, portIndex, baudRate, dataBits, stopBits, parity, flowControl, chipInfo);
    }



    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean high) {
        return ChipControl.setDtr(connection, device, portIndex, high);
    }

    @Override
    public boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean high) {
        return ChipControl.setRts(connection, device, portIndex, high);
    }


    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean breakOn) throws ChipException {
        // The breakOn flag is passed as the enable argument of ChipControl.setPortEnable. chipInfo
        // is read here without a null check.
        return ChipControl.setPortEnable(connection, device, portIndex, breakOn, chipInfo.getChipType());
    }

    @Override
    public boolean hasPacketFraming() {
        // This driver's data has no packet framing.
        return false;
    }


    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice device, ChipModel chipType) {
        return ChipInfoBuilder.buildChipInfo(device, chipType);
    }

    /**
     * Must run before any method that reads chipInfo; methods that check for it throw
     * ChipException otherwise. Error counters are initialised for getSerialCount() ports.
     */
    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buffer, int realLength) {
        // With no listener, or with fewer than 4 valid bytes, nothing is counted or reported.
        if(modemStatusListener == null){
            return;
        }
        int bufLength = Math.min(buffer.length,realLength);
        if(bufLength < 4){
            return;
        }
        byte status = buffer[0];
        // The model is queried over the connection for every packet, using the bound device.
        // CH344L packets are handled only when byte 0 is zero, and then the status comes from byte
        // 1. CH344Q always uses byte 1, and other models use byte 0.
        ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        if(chipType == ChipModel.CHIP_CH344L){
            if(status == 0){
                status = buffer[1];
            }else {
                return;
            }
        }else if(chipType == ChipModel.CHIP_CH344Q){
            status = buffer[1];
        }

        if(status == Ch34xPort.STATUS_CHANGED_BIT){
            status = buffer[bufLength-1];
            // The last valid byte is inverted to active-high line bits. For example, 0xFD gives
            // ~0xFD & 0xF = 0x02, which means only dsr is active.
            byte value =(byte) (~status & 0xf);
            // A port's first change packet is always reported, and later ones only when the nibble
            // differs.
            if(lastStatus.containsKey(portIndex)){
                Byte temp = lastStatus.get(portIndex);
                if(temp!=null&&temp==value){
                    return;
                }
            }
            lastStatus.put(portIndex,value);

            Logger.debug("---changed!");
            // Bit 3 is reported as dcd, bit 1 as dsr, bit 0 as cts and bit 2 as ri.
            int dcd = value & MASK_DCD;
            int dsr = value & MASK_DSR;
            int cts = value & MASK_CTS;
            int ri = value & MASK_RI;
            modemStatusListener.onStatusChanged(portIndex,dcd!=0,dsr!=0,cts!=0,ri!=0);
        }else if(status == Ch34xPort.OVERRUN_ERROR_CODE){
            countOverrunError(portIndex);
            modemStatusListener.onOverrunError(portIndex);
        }else if(status == Ch34xPort.PARITY_ERROR_CODE){//检验错误
            countParityError(portIndex);
            modemStatusListener.onParityError(portIndex);
        }else if(status == Ch34xPort.FRAME_ERROR_CODE){//帧错误
            countFrameError(portIndex);
            modemStatusListener.onFrameError(portIndex);
        }else {
            Logger.debug("unknown status");
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemStatusListener = listener;
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int pin) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.getGpioStatus(connection, chipInfo, pin);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The count comes from a separate getGpioCount query, which decides how many pins
        // GpioHelper lists.
        int gpioCount = getGpioCount(connection);
        return GpioHelper.getGpioStatusList(connection, chipInfo,gpioCount);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.getGpioCount(connection, chipInfo);
    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int pin) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // pin is used as a bit number in the value mask, so pin 3 tests 0x0008. The short cast
        // turns the bit for pins 16 to 31 into 0, so they always read LOW.
        return (GpioHelper.getGpioValueMask(connection, chipInfo)
                & (short)(1 << pin)) != 0
                ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.isGpioSupported(connection, chipInfo);
    }

    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buffer, int realLength, int timeoutMillis) throws ChipException {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Data is sent unframed through UsbTransfer.sendBulkData, which picks the port's endpoint
        // from chipInfo.
        return UsbTransfer.sendBulkData(connection,chipInfo,portIndex,buffer,realLength,timeoutMillis);
    }

    @Override
    public ByteBuffer extractPayload(byte[] data, int realLength) {
        // The buffer shares the caller's array, with position 0 and limit realLength.
        // ByteBuffer.wrap throws IndexOutOfBoundsException when realLength is negative or exceeds
        // data.length.
        return ByteBuffer.wrap(data,0,realLength);
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int pin, boolean enable, GPIO_DIR dir) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Enabling and direction are applied together in one GpioHelper.configureGpio call for the
        // given pin.
        return GpioHelper.configureGpio(connection,chipInfo,pin,enable,dir);

    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.setGpioValue(connection, chipInfo,pin,value);
    }


}
