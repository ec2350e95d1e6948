/*
 * Declares what each chip family must provide so the rest of the library can handle different
 * chips alike. That covers building the ChipInfo, sending bulk data, turning received buffers into
 * payload, and handling status packets. It also covers GPIO access, the break, RTS and DTR lines,
 * opening the device, and line settings.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Per-chip-family contract. ChipFactory.selectCreator picks the implementation from the detected
 * ChipModel and then calls buildChipInfo on it.
 */
public interface SerialChip {

    /**
     * ChipFactory.buildChipInfo treats a null return as failure and sets chipType on any non-null
     * result afterwards.
     */
    ChipInfo buildChipInfo(@NonNull UsbDevice device, ChipModel chipType);

    int sendData(@NonNull UsbDeviceConnection connection, int endpointNum, byte[] toSend, int len, int timeout) throws Exception;

    ByteBuffer extractPayload(byte[] data, int length);

    void handleStatusPacket(@NonNull UsbDeviceConnection connection, int endpointNum, byte[] data, int len);

    void setModemStatusListener(IModemStatus listener);

    void bindChip(@NonNull ChipInfo chipInfo);

    boolean hasPacketFraming();

    boolean isGpioSupported(UsbDeviceConnection connection) throws Exception;

    int getGpioCount(UsbDeviceConnection connection) throws Exception;

    GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioNum) throws Exception;

    List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception;

    GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int gpioNum) throws Exception;

    boolean setGpioValue(UsbDeviceConnection connection, int gpioNum,
                                GPIO_VALUE value) throws Exception;

    boolean setGpioDirection(UsbDeviceConnection connection, int gpioNum, boolean enable, GPIO_DIR dir) throws Exception;

    /**
     * The break, RTS and DTR methods each take a port number, so one implementation can serve
     * every port of a multi-port chip. ChipControl.setDtr and setRts have the same shape and
     * return false on failure.
     */
    boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portNum, boolean enable) throws Exception;

    boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portNum, boolean enable) throws Exception;

    boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portNum, boolean enable) throws Exception;

    boolean openDevice(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device);

    /**
     * The parameters match SerialConfigurator.configureSerial except for ChipInfo, which that
     * method needs for the serial count and the chip model.
     */
    boolean setSerialConfig(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portNum, int baudRate, int dataBit, int stopBit, int parity, boolean flow);

    int getErrorCount(int portNum, SerialErrorType serialErrorType);
}
