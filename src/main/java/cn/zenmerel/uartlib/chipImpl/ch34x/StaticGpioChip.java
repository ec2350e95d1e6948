/*
 * Adapts a USB serial chip to the SerialChip interface and splits GPIO work between two helpers.
 * The pin count and the support check go through GpioHelper with the bound ChipInfo, while pin
 * values, directions and status go through GpioPins with only the connection. Serial settings,
 * bulk sends, DTR, RTS and the break call are forwarded to SerialConfigurator, UsbTransfer and
 * ChipControl. bindChip stores the ChipInfo and sets up the inherited error counters, and it must
 * precede every call that reads that ChipInfo. Status packets become either modem line changes,
 * filtered per port by portStatusCache, or counted overrun, parity and frame errors.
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
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioHelper;
import cn.zenmerel.uartlib.gpio.GpioPins;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Serial chip whose GPIO pins are accessed through {@link GpioPins}.
 */

public class StaticGpioChip extends ErrorCounters implements SerialChip {

    /**
     * Static GPIO chip status bitmask definitions
     */
    private static final byte CTS_FLAG   = 0x01;
    /**
     * Bits 0 to 3 of the decoded nibble; STATUS_MASK drops everything above them.
     */
    private static final byte DSR_FLAG   = 0x02;
    private static final byte RING_FLAG  = 0x04;
    private static final byte DCD_FLAG   = 0x08;
    private static final byte STATUS_MASK = 0x0F;

    /**
     * When this is null, status packets are discarded before decoding and no error is counted.
     */
    private IModemStatus modemListener;

    /**
     * Holds the last modem nibble seen per port index; it is empty at construction, so each port's
     * first modem packet is always reported.
     */
    private HashMap<Integer, Byte> portStatusCache = new HashMap<>();

    /**
     * Set by bindChip. The pin value and direction methods never read it, but getGpioStatus and
     * setBreak dereference it without a check.
     */
    private ChipInfo chipInfo;

    @Override
    public int getErrorCount(int index, SerialErrorType errorType) {
        // -1 stands for a null type and -2 for any type outside the three counted ones.
        if (errorType == null) return -1;
        if (errorType == SerialErrorType.OVERRUN)
            return getOverrunErrors(index);
        else if (errorType == SerialErrorType.PARITY)
            return getParityErrors(index);
        else if (errorType == SerialErrorType.FRAME)
            return getFrameErrors(index);
        else
            return -2;
    }

    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int index, byte[] data, int length, int timeout) throws Exception {
        // Throws, rather than returning a failure code, when no chip is bound.
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UsbTransfer.sendBulkData(connection, chipInfo, index, data, length,timeout);
    }

    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice usbDevice, ChipModel chipType) {
        return ChipInfoBuilder.buildChipInfo(usbDevice,chipType);
    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int pin) throws Exception {
        // No binding check is made: the pin is read through the connection alone.
        return GpioPins.getPinValue(connection,pin);

    }

    @Override
    public ByteBuffer extractPayload(byte[] buffer, int length) {
        // The buffer is a view sharing the caller's array, from index 0 up to length.
        return ByteBuffer.wrap(buffer, 0, length);
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int index, byte[] org, int len) {
        if (modemListener == null) {
            return;
        }
        // The length is clamped to the array; with fewer than four usable bytes the packet is
        // ignored.
        int bufferLen = Math.min(org.length, len);
        byte btmp;
        if (bufferLen >= 4) {
            // The status code is always read from the second byte, and no chip-type check is made.
            btmp = org[1];
            if (btmp == 0x08) {
                // The last byte in range is inverted and masked to four bits, so 0xFB becomes
                // 0x04, which is RING only.
                byte btemp = (byte) (~org[bufferLen - 1] & STATUS_MASK);
                // An equal nibble for the same port returns early, so only changes reach
                // onStatusChanged; for example, 0x04 followed by 0x04 yields one call.
                if (portStatusCache.containsKey(index)){
                    Byte integer = portStatusCache.get(index);
                    if (integer != null && integer == btemp){
                        return;
                    }
                }
                portStatusCache.put(index, btemp);
                Logger.log("---changed!");
                // Callback order is DCD, DSR, CTS, RING.
                modemListener.onStatusChanged(index, (btemp & DCD_FLAG) != 0, (btemp & DSR_FLAG) != 0, (btemp & CTS_FLAG) != 0, (btemp & RING_FLAG) != 0);
            } else if (btmp == 2) {
                // Codes 2, 4 and 68 each increment the port's counter before the matching
                // callback; other codes are only logged.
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
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }

    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // Counters are set up from the bound chip's port count.
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public boolean hasPacketFraming() {
        return false;
    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioHelper.isGpioSupported(connection,chipInfo);
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception {

        // Writes go straight through GpioPins without checking the binding or GPIO support.
        return GpioPins.setPinValue(connection,pin,value);

    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int pin, boolean enable, GPIO_DIR gpioDir) throws Exception {

        return GpioPins.configurePin(connection, pin,  enable,  gpioDir);

    }

    @Override
    public boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device) {
        // Always reports success; nothing is sent to the device.
        return true;
    }

    @Override
    public boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int index, int baudRate,
                                   int dataBits, int stopBits, int parity, boolean flowControl) {
        // A missing binding is logged and reported as false rather than thrown.
        if (chipInfo == null) {
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.configureSerial(connection, device, index, baudRate, dataBits, stopBits, parity, flowControl, chipInfo);
    }

    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int index, boolean enable) throws Exception {
        // DTR and RTS rely only on the passed device and need no binding.
        return ChipControl.setDtr(connection,device,index,enable);

    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int pin) throws Exception {

        // chipInfo must be bound before this detection, which runs through the connection.
        ChipModel chipType =ChipTypeDetector.getChipType(connection,chipInfo.getDevice());

        // A failed detection and a model whose supportGPIO is false both raise GPIOException
        // before any pin is touched.
        if (chipType == null)
            throw new GPIOException("failed to obtain chip detailed type");

        if (!chipType.supportGPIO)
            throw new GPIOException("the library doesn't support gpio of the chip");

        return GpioPins.getPinStatus(connection,pin);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        getGpioCount(connection);

        // The same detection and support checks as in getGpioStatus guard the bulk read.
        ChipModel chipType =ChipTypeDetector.getChipType(connection,chipInfo.getDevice());

        if (chipType == null)
            throw new GPIOException("failed to obtain chip detailed type");

        if (!chipType.supportGPIO)
            throw new GPIOException("the library doesn't support gpio of the chip");

        return GpioPins.getAllPins(connection);
    }

    @Override
    public boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int index, boolean enable) throws Exception {
        return ChipControl.setRts(connection,device,index,enable);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        if(chipInfo == null ) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The count comes from GpioHelper with the bound ChipInfo, not from GpioPins.
        return GpioHelper.getGpioCount(connection,chipInfo);
    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int id, boolean enable) throws Exception {
        // chipInfo is read without a check, so bindChip must come first; the chip type is passed
        // to setPortEnable.
        return ChipControl.setPortEnable(connection,device,id,enable,chipInfo.getChipType());
    }

}
