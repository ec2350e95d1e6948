/*
 * Wraps a USB serial chip in the SerialChip interface by handing each request to shared helpers:
 * SerialConfigurator for line settings, UsbTransfer for bulk writes, ChipControl for DTR, RTS and
 * break, and GpioHelper for pins. Each helper also gets the ChipInfo saved in bindChip. That
 * ChipInfo is a precondition for most calls, which without it log and return false, throw
 * ChipException, or hit a null dereference. Status packets arriving in handleStatusPacket become
 * either a modem line change, reported only when it differs from the port's cached value, or an
 * overrun, parity or frame error that is counted before the listener hears of it.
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
 * Error totals come from the inherited ErrorCounters, which this class raises only while decoding
 * status packets.
 */
public class Ch9103Chip extends ErrorCounters implements SerialChip {

    /**
     * Ch9103 status bitmask definitions
     */
    private static final byte CTS_FLAG  = 0x01;
    /**
     * The four flags cover bits 0 to 3 of the decoded nibble in the order CTS, DSR, RING, DCD;
     * STATUS_MASK is their union.
     */
    private static final byte DSR_FLAG  = 0x02;
    private static final byte RING_FLAG = 0x04;
    private static final byte DCD_FLAG  = 0x08;
    private static final byte STATUS_MASK = 0x0F;
    
    /** Modem Status Listener */
    private IModemStatus modemListener;

    /**
     * Holds the last modem nibble per port index; it starts empty, so the first modem packet for
     * each port always reaches the listener.
     */
    private HashMap<Integer, Byte> portStatusCache;

    /**
     * Stays null until bindChip stores it; handleStatusPacket and setBreak use it without a null
     * check.
     */
    private ChipInfo chipInfo;

    public Ch9103Chip() {
        Logger.log("CH9103 serial port created!");
        portStatusCache = new HashMap<>();
    }

    @Override

    public boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device) {
        // Opening sends no USB traffic and always returns true.
        return true;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // The counters are initialised from the bound chip's port count.
        initCounters(chipInfo.getSerialCount());
    }

    @Override

    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection,
                                   @NonNull UsbDevice device,
                                   int id, int baudRate, int dataBits, int stopBits,
                                   int parity, boolean flowControl) {
        if (chipInfo == null) {
            // Here a missing ChipInfo only logs and returns false, instead of throwing as sendData
            // does.
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, id, baudRate, dataBits, stopBits, parity, flowControl, chipInfo);
    }

    /**
     * Set Modem Status Listener
     *
     * @param listener status information callback
     */
    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }


    /**
     * send bulk data
     * @param connection UsbDeviceConnection
     * @param id         port index
     * @param data       Data to be sent
     */
    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int id, byte[] data, int length, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
       return UsbTransfer.sendBulkData(connection, chipInfo, id,data,length,timeout);
    }


    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice usbDevice, ChipModel chipType) {
        // Pure delegation; it needs neither bindChip nor a connection.
        return ChipInfoBuilder.buildChipInfo(usbDevice,chipType);
    }


    /**
     * Parses a status packet and notifies the modem status listener.
     *
     * @param id  port index
     * @param org data array
     * @param len length
     */
    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection,int id, byte[] org, int len) {
        // Without a listener the packet is dropped before any decoding, so no error is counted
        // either.
        if (modemListener == null) {
            return;
        }
        // Taking the smaller of org.length and len guards against a len larger than the array;
        // fewer than four usable bytes means the packet is ignored.
        int bufferLen = org.length <= len ? org.length : len;
        byte btmp;
        if (bufferLen >= 4) {
            btmp = org[0];
            // Detection runs through the connection on every packet and needs a bound chipInfo.
            ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
            // The status code normally sits in the first byte. CH344L packets must start with 0
            // and carry the code in the second byte, and CH344Q packets carry it in the second
            // byte unconditionally.
            if (chipType == ChipModel.CHIP_CH344L) {
                if (btmp != 0)
                    return;
                btmp = org[1];                       // CH344
            } else if (chipType == ChipModel.CHIP_CH344Q) {
                btmp = org[1];
            }

            // The last byte within bufferLen holds the line bits in inverted form. Inverting and
            // masking with 0x0F turns 0xF7 into 0x08, which means DCD only.
            if (btmp == 0x08) {
                byte btemp = (byte) (~org[bufferLen - 1] & STATUS_MASK);
                // A nibble equal to the cached one for this port ends processing, so repeated
                // identical line states raise one callback; the put below runs only for a new
                // value.
                if (portStatusCache.containsKey(id)){
                    Byte integer = portStatusCache.get(id);
                    if (integer != null) {
                        if (integer == btemp) {
                            return;
                        }
                    }
                }
                portStatusCache.put(id, btemp);
                Logger.log("---changed!");
                // 向串口监听返回串口modem状态信息
                modemListener.onStatusChanged(id, (btemp & DCD_FLAG) != 0, (btemp & DSR_FLAG) != 0, (btemp & CTS_FLAG) != 0, (btemp & RING_FLAG) != 0);
            } else if (btmp == 2) {
                // Each of the codes 2, 4 and 68 bumps its counter for the port and then calls the
                // matching listener method; unrecognised codes are logged and otherwise dropped.
                countOverrunError(id);
                // 串口溢出错误
                modemListener.onOverrunError(id);
            } else if (btmp == 4) {
                countParityError(id);
                // 串口校验错误
                modemListener.onParityError(id);
            } else if (btmp == 68) {
                countFrameError(id);
                // 串口格式错误
                modemListener.onFrameError(id);
            } else {
                Logger.log("unknown status");
            }
        }
    }

    @Override
    public boolean hasPacketFraming() {
        return false;
    }

    /**
     * @param id         port index
     */
    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) {
        // Only the passed device is used, so no bound ChipInfo is needed.
        return ChipControl.setDtr(connection,device,id,enable);
    }

    /**
     * @param id         port index
     */
    @Override
    public boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) {
        return ChipControl.setRts(connection,device,id,enable);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioHelper.getGpioCount(connection,chipInfo);

    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.isGpioSupported(connection,chipInfo);

    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int pin) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // Reads all pin levels as a single mask.
        short gpioValue = GpioHelper.getGpioValueMask(connection, chipInfo);

        // The pin's bit is tested: mask 0x0012 gives HIGH for pin 1 (0x0002) and pin 4 (0x0010),
        // and LOW for pin 0. After the short cast, pins 16 to 31 test zero and always read LOW.
        boolean enable = (gpioValue & ((short) (0x0001 << pin))) != 0;

        GPIO_VALUE value;
        if (enable) {
            value = GPIO_VALUE.HIGH;
        } else {
            value = GPIO_VALUE.LOW;
        }
        return value;
        
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioHelper.setGpioValue(connection,chipInfo,pin,value);
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int pin, boolean enable, GPIO_DIR gpioDir) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.configureGpio(connection, chipInfo, pin,  enable,  gpioDir);

    }


    @Override
    public int getErrorCount(int id, SerialErrorType errorType) {
        // Negative values are markers: -1 for a null type and -2 for an unhandled type.
        if (errorType == null) return -1;
        if (errorType == SerialErrorType.OVERRUN)
            return getOverrunErrors(id);
        else if (errorType == SerialErrorType.PARITY)
            return getParityErrors(id);
        else if (errorType == SerialErrorType.FRAME)
            return getFrameErrors(id);
        else
            return -2;
    }

    @Override
    public ByteBuffer extractPayload(byte[] buffer, int length) {
        // The returned buffer is a view over the caller's array from 0 to length, not a copy.
        return ByteBuffer.wrap(buffer, 0, length);
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int pin) throws Exception {
        if (chipInfo == null )
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        return GpioHelper.getGpioStatus(connection,chipInfo,pin);

    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null )
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        // getGpioCount checks the binding again and queries the pin count that is used to build
        // the list.
        int gpioCount = getGpioCount(connection);

            return GpioHelper.getGpioStatusList(connection,chipInfo,gpioCount);

    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) throws ChipException {
        // The bound chip type is read without a null check, so bindChip must come first; the
        // request goes to setPortEnable.
        return ChipControl.setPortEnable(connection,device,id,enable,chipInfo.getChipType());
    }
}
