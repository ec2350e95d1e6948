/*
 * Adapts a USB serial chip to the SerialChip interface by forwarding each call to shared helpers
 * (SerialConfigurator, UsbTransfer, ChipControl, GpioHelper), together with the ChipInfo kept by
 * bindChip. bindChip has to run before configuration, sending, GPIO or break calls: while the
 * ChipInfo is unset, those calls throw ChipException, return false or dereference the missing
 * ChipInfo. Incoming status packets go through handleStatusPacket. It either reports a change of
 * modem lines, filtered per port through portStatusCache, or counts an overrun, parity or frame
 * error in the inherited ErrorCounters and tells the listener.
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
 * The inherited error counters are raised only inside handleStatusPacket and are read back only
 * through getErrorCount.
 */
public class Ch9102Chip extends ErrorCounters implements SerialChip {

    /**
     * Ch9102 status bitmask definitions
     */
    private static final byte CTS_FLAG  = 0x01;
    /**
     * Each flag is one bit of the decoded status nibble; STATUS_MASK keeps exactly those four bits
     * and drops the rest of the raw byte.
     */
    private static final byte DSR_FLAG  = 0x02;
    private static final byte RING_FLAG = 0x04;
    private static final byte DCD_FLAG  = 0x08;
    private static final byte STATUS_MASK = 0x0F;
    
    /**
     * While this is null, handleStatusPacket returns at once, so packets are neither decoded nor
     * counted as errors.
     */
    private IModemStatus modemListener;

    /**
     * Holds the last decoded modem nibble per port index; a port without an entry always produces
     * a callback on its first modem status.
     */
    private HashMap<Integer, Byte> portStatusCache;

    private ChipInfo chipInfo;

    public Ch9102Chip() {
        Logger.log("CH9102 serial port created!");
        portStatusCache = new HashMap<>();
    }

    @Override

    public boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device) {
        // Reports success without using the connection or the device.
        return true;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // The inherited counters are set up from the bound chip's port count, so per-port totals
        // follow this binding.
        initCounters(chipInfo.getSerialCount());
    }

    @Override

    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection,
                                   @NonNull UsbDevice device,
                                   int index, int baudRate, int dataBits, int stopBits,
                                   int parity, boolean flowControl) {
        // A missing ChipInfo is logged and reported as false here, whereas sendData and the GPIO
        // methods throw.
        if (chipInfo == null) {
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, index, baudRate, dataBits, stopBits, parity, flowControl,chipInfo);
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }


    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int index, byte[] data, int length, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
       return UsbTransfer.sendBulkData(connection, chipInfo, index,data,length,timeout);
    }


    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice usbDevice, ChipModel chipType) {
        return ChipInfoBuilder.buildChipInfo(usbDevice,chipType);
    }


    /**
     * Parses a status packet and notifies the modem status listener.
     * @param index port index
     */
    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int index, byte[] org, int len) {
        if (modemListener == null) {
            return;
        }
        // Clamping to the array length stops a len larger than org from reading past its end, and
        // anything under four bytes is ignored.
        int bufferLen = org.length <= len ? org.length : len;
        byte btmp;
        if (bufferLen >= 4) {
            btmp = org[0];
            // The chip type is detected through the connection on every status packet, and
            // chipInfo must already be bound before getDevice can be called.
            ChipModel chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
            // On CH344L a nonzero first byte discards the whole packet and the status code is read
            // from the second byte; CH344Q also uses the second byte, while every other type keeps
            // the first byte as the code.
            if (chipType == ChipModel.CHIP_CH344L) {
                if (btmp != 0)
                    return;
                btmp = org[1];                       // CH344
            } else if (chipType == ChipModel.CHIP_CH344Q) {
                btmp = org[1];
            }

            // Status bits are taken from the last byte in range, inverted, and kept to the low
            // four bits, so a line reads active when its raw bit is 0. For example, 0xFD becomes
            // 0x02, which is DSR only.
            if (btmp == 0x08) {
                byte btemp = (byte) (~org[bufferLen - 1] & STATUS_MASK);
                // An unchanged nibble for the port returns early, so two packets in a row that
                // decode to 0x02 give one onStatusChanged call, and a later 0x0A gives another.
                if (portStatusCache.containsKey(index)){
                    Byte integer = portStatusCache.get(index);
                    if (integer != null && integer == btemp){
                        return;
                    }
                }
                portStatusCache.put(index, btemp);
                Logger.log("---changed!");
                // Callback order is DCD, DSR, CTS, RING, which is not the bit order.
                modemListener.onStatusChanged(index, (btemp & DCD_FLAG) != 0, (btemp & DSR_FLAG) != 0, (btemp & CTS_FLAG) != 0, (btemp & RING_FLAG) != 0);
            } else if (btmp == 2) {
                // Codes 2, 4 and 68 each add one to the port's counter before the matching
                // callback; any other code is only logged.
                countOverrunError(index);
                modemListener.onOverrunError(index);
            } else if (btmp == 4) {
                countParityError(index);
                modemListener.onParityError(index);
            } else if (btmp == 68) {
                countFrameError(index);
                modemListener.onFrameError(index);
            } else {
                Logger.log("unknown status");
            }
        }
    }

    @Override
    public boolean hasPacketFraming() {
        return false;
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) {
        // DTR and RTS use only the passed device, so they work without a bound ChipInfo.
        return ChipControl.setDtr(connection,device,id,enable);
    }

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

        // The whole pin mask is read in one call, and the requested pin is picked out below.
        short gpioValue = GpioHelper.getGpioValueMask(connection, chipInfo);

        // Bit number pin of the mask decides the level. With mask 0x0005, pin 2 tests 0x0004 and
        // reads HIGH, and pin 1 tests 0x0002 and reads LOW. After the short cast, pins 16 to 31
        // test a zero mask and read LOW.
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
        // -1 marks a null type and -2 a type other than the three counted kinds, so negative
        // results are markers rather than counts.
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
        // ByteBuffer.wrap shares the caller's array with position 0 and limit length, so later
        // writes into buffer show through the returned view.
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
        // getGpioCount repeats the null check and queries the pin count, which is then passed on
        // to build the status list.
        int gpioCount = getGpioCount(connection);
        return GpioHelper.getGpioStatusList(connection,chipInfo,gpioCount);
    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) throws ChipException {
        // chipInfo is dereferenced without a check here, so bindChip must have run; the chip type
        // read from it is passed to setPortEnable.
        return ChipControl.setPortEnable(connection,device,id,enable,chipInfo.getChipType());
    }
}
