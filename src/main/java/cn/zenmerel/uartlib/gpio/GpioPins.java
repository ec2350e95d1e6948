/*
 * Reads and writes the chip's GPIO over a UsbDeviceConnection, treating pins as ports of six, so a
 * logic index splits into port = index / 6 and pin = index % 6. Each method keeps no state between
 * calls. It issues UsbTransfer.controlRead with ENABLE_CMD or INFO_CMD and the port number, then
 * picks bits out of the 4-byte reply. For writes it packs a port number, a pin mask and bit values
 * into the value and index arguments of controlWriteTimeout. setPinValue first calls getPinStatus
 * and refuses pins that are disabled or not OUT, so configurePin has to set a pin up before its
 * level can be driven.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 按端口(每端口6个引脚)操作芯片GPIO
 */
public class GpioPins {
    /**
     * Request codes passed as the request argument of the UsbTransfer calls: ENABLE_CMD and
     * INFO_CMD for reads, WRITE_CMD and SET_CMD for writes.
     */
    private static int ENABLE_CMD = 0xAD; // 使能GPIO
    private static int WRITE_CMD  = 0xAA; // 使能控制，方向控制
    private static int INFO_CMD   = 0xA9; // 获取信息
    private static int SET_CMD    = 0xAB; // 设置GPIO

    /**
     * 获取特定相应号的gpio电平信息
     *
     * @param connection    使用端口
     * @param logicIndex    逻辑gpio号
     * @return GPIO_VALUE
     */
    public static GPIO_VALUE getPinValue(UsbDeviceConnection connection, int logicIndex)
            throws GPIOException {
        // Example: logic index 14 gives port 2 and pin 2, and the port travels to the chip as the
        // value argument of the read.
        int portIndex = logicIndex / 6;
        int pinIndex = logicIndex % 6;

        byte[] buffer = new byte[4];
        int len;

        // =========== 获取 GPIO 信息 =============
        len = UsbTransfer.controlRead(connection, INFO_CMD, portIndex, 0x0, buffer);
        // Only a negative length counts as failure and becomes a GPIOException; any other length
        // is accepted and the 4-byte buffer is read as it stands.
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }

        byte dir0 = buffer[0];
        byte dir1 = buffer[1]; // gpio 方向

        byte val0 = buffer[2];
        byte val1 = buffer[3]; // gpio 电平

        // Only the fourth reply byte decides the result: the pin's bit there set means HIGH, and
        // bytes 0 to 2 are read but not used.
        if ((val1 & GpioController.bitMask(pinIndex)) != 0) {
            return GPIO_VALUE.HIGH;
        } else {
            return GPIO_VALUE.LOW;
        }
    }

    /**
     * 获取全部gpio的信息
     *
     * @param connection  使用的接口
     * @return            全部gpio配置信息
     */
    public static List<GPIO_Status> getAllPins(UsbDeviceConnection connection) throws GPIOException {
        ArrayList<GPIO_Status> status_arr = new ArrayList<>();
        int portIndex;
        byte[] buffer = new byte[4];
        int len;

        // Four ports of six pins each, so a successful call returns 24 entries in logic-index
        // order 0 to 23; any failed read throws and no partial list is returned.
        for (portIndex = 0; portIndex < 4; portIndex++) {
            // =========== 首先获取 GPIO 使能状态 =============
            len = UsbTransfer.controlRead(connection, ENABLE_CMD, portIndex, 0x0, buffer);
            if (len < 0) {
                throw new GPIOException("failed to obtain chip GPIO enable status");
            }
            // The enable bytes are copied into locals here because the INFO_CMD read below reuses
            // and overwrites the same buffer.
            byte enable0 = buffer[0];
            byte enable1 = buffer[1];   // gpio 使能位

            byte enable2 = buffer[2];
            byte enable3 = buffer[3];

            // =========== 然后获取 GPIO 信息 =============
            len = UsbTransfer.controlRead(connection, INFO_CMD, portIndex, 0x0, buffer);
            if (len < 0) {
                throw new GPIOException("failed to obtain chip GPIO information");
            }
            byte dir0 = buffer[0];
            byte dir1 = buffer[1];      // gpio 方向

            byte val0 = buffer[2];
            byte val1 = buffer[3];      // gpio 电平

            for (int pinIndex = 0; pinIndex < 6; pinIndex++) {
                // Each pin's flags come from the second byte of the ENABLE_CMD reply (enable) and
                // bytes 1 and 3 of the INFO_CMD reply (a set bit means OUT and HIGH respectively).
                boolean enabled_pin = (enable1 & GpioController.bitMask(pinIndex)) != 0;
                GPIO_DIR pin_dir;
                GPIO_VALUE pin_val;

                if ((dir1 & GpioController.bitMask(pinIndex)) != 0) {
                    pin_dir = GPIO_DIR.OUT;   // out
                } else {
                    pin_dir = GPIO_DIR.IN;   // in
                }

                if ((val1 & GpioController.bitMask(pinIndex)) != 0) {
                    pin_val = GPIO_VALUE.HIGH;   // high
                } else {
                    pin_val = GPIO_VALUE.LOW;   // low
                }

                // The logic index is rebuilt as port * 6 + pin, e.g. port 3, pin 5 gives 23.
                GPIO_Status pin_status = new GPIO_Status(portIndex * 6 + pinIndex, enabled_pin, pin_dir, pin_val);
                status_arr.add(pin_status);
            }
        }

        return status_arr;
    }

    /**
     * Drives one pin from a fresh getPinStatus read: throws GPIOException if the pin is disabled
     * or not OUT, then sends SET_CMD with a one-bit mask so only that pin changes. Returns false
     * when the write reports a negative result, true otherwise.
     */
    public static boolean setPinValue(UsbDeviceConnection connection, int logicIndex, @NonNull GPIO_VALUE pin_value)
            throws GPIOException {
        int portIndex = logicIndex / 6;
        int pinIndex = logicIndex % 6;

        GPIO_Status status = getPinStatus(connection,logicIndex);

        // 修改数据
        if (!status.enabled) {
            throw new GPIOException("this gpio isn't enabled");
        }
        if (status.getDir() != GPIO_DIR.OUT) {
            throw new GPIOException("this gpio's dir isn't out");
        }

        // The value's low byte carries the port in bits 7 to 4; the index carries the pin mask in
        // its low byte and the level in its high byte. Example: logic index 8 (port 1, pin 2) set
        // HIGH gives value 0x0010 and index 0x0404, while LOW gives index 0x0004.
        byte enable0 = (byte) ((portIndex & 0xff) << 4);    // [7:4]端口号
        byte enable1 = (byte) (1 << pinIndex);               // 引脚掩码
        byte val0 = (byte) (0 << 4);
        byte val1;
        if (pin_value == GPIO_VALUE.HIGH) {
            val1 = enable1;  // 电平
        } else {
            // For LOW the level byte is zero, so the chip clears the masked pin.
            val1 = (byte) (0 << pinIndex);  // 电平
        }

        //发出设置请求，通过SET_CMD同时发送GPIO电平 和 掩码
        int value, _index;
        value = enable0&0xff | (val0&0xff);
        _index = (val1&0xff)<<8 | enable1&0xff;

        // 发出配置请求
        int retval = UsbTransfer.controlWriteTimeout(
                connection, SET_CMD,
                value, _index, 2000 );
        if (retval < 0) return false;
        return true;
    }

    /**
     * 配置单个引脚
     *
     * @param connection    使用端口
     * @param logicIndex     逻辑gpio号
     * @param enable        是否使能
     * @param pin_dir       引脚方向
     * @return true 设置成功
     */
    public static boolean configurePin(UsbDeviceConnection connection,int logicIndex, boolean enable, @NonNull GPIO_DIR pin_dir)
            throws GPIOException {
        int portIndex = logicIndex / 6;
        int pinIndex = logicIndex % 6;
        Logger.log("enable Chip GPIO index: " + logicIndex);

        // =========== 获取 GPIO 使能状态 =============
        byte[] buffer = new byte[4];
        // Reads the port's current enable and direction bytes so that only the target pin's bits
        // are edited; bytes 1 and 3 of this ENABLE_CMD reply are the ones edited and written back.
        int len = UsbTransfer.controlRead(connection, ENABLE_CMD, portIndex, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }

        byte enable_index = buffer[0];
        byte enable0 = buffer[1];       // 使能位
        byte dir_index = buffer[2];
        byte dir0 = buffer[3];          // 方向位

        // =-=-=- 修改送到芯片的数据 -=-=-=
        if (enable) {
            // Set or clear only this pin's bit, leaving the port's other pins as the chip reported
            // them.
            enable0 = (byte) (enable0 | GpioController.bitMask(pinIndex));
        } else {
            enable0 = (byte) (enable0 & (~GpioController.bitMask(pinIndex)));    // 比特位清零
        }
        if ((pin_dir == GPIO_DIR.OUT)) {
            dir0 = (byte) (dir0 | GpioController.bitMask(pinIndex));
        } else {
            dir0 = (byte) (dir0 & (~GpioController.bitMask(pinIndex)));          // 比特位清零
        }
        // The port number is ORed into bits 7 to 4 of the first reply byte, keeping whatever low
        // bits the chip returned there.
        enable_index = (byte) ((portIndex & 0xff) << 4 | enable_index & 0xff);

        //发出配置请求
        int _value, _index;
        // Value packs the first reply byte (low) and third reply byte (high); index packs the
        // edited enable byte (low) and direction byte (high). Example: with reply 00 00 00 00 and
        // port 2, value is 0x0020, and enabling as OUT puts the pin's mask in both bytes of index.
        _value = (enable_index&0xff) | (dir_index&0xff)<<8;
        _index = (enable0&0xff) | (dir0&0xff)<<8;

        int retval = UsbTransfer.controlWriteTimeout( //发出配置请求
                connection, WRITE_CMD,
                _value, _index, 2000);
        if (retval < 0) return false;

        return true;
    }

    /**
     * 获取特定相应号的gpio的使能、方向和电平状态
     *
     * @param connection    使用端口
     * @param logicIndex     逻辑gpio号
     * @return 该gpio的状态
     */
    public static GPIO_Status getPinStatus(UsbDeviceConnection connection, int logicIndex)
            throws GPIOException {
        // Two reads per call, ENABLE_CMD then INFO_CMD, both addressed to the pin's port; the
        // returned status keeps the caller's logicIndex as given.
        int portIndex = logicIndex / 6;
        int pinIndex = logicIndex % 6;

        byte[] buffer = new byte[4];
        int len;

        // =========== 首先获取 GPIO 使能状态 =============
        len = UsbTransfer.controlRead(connection, ENABLE_CMD, portIndex, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }

        byte enable_index0 = buffer[0];
        byte enable_pins0 = buffer[1];          // gpio 使能位

        byte enable_index1 = buffer[2];
        byte enable_pins1 = buffer[3];

        // =========== 然后获取 GPIO 信息 =============
        len = UsbTransfer.controlRead(connection, INFO_CMD, portIndex, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        byte dir_index0 = buffer[0];
        byte dir_pins0 = buffer[1];       // gpio 方向信息

        byte val_index0 = buffer[2];
        byte val_pins0 = buffer[3];       // gpio 电平信息

        // Only byte 1 of the ENABLE_CMD reply and bytes 1 and 3 of the INFO_CMD reply are used; a
        // set bit means enabled, OUT or HIGH respectively.
        boolean enabled_pin = (enable_pins0 & GpioController.bitMask(pinIndex)) != 0;
        GPIO_DIR pin_dir;
        GPIO_VALUE pin_val;

        if ((dir_pins0 & GpioController.bitMask(pinIndex)) != 0) {
            pin_dir = GPIO_DIR.OUT;   // out
        } else {
            pin_dir = GPIO_DIR.IN;   // in
        }

        if ((val_pins0 & GpioController.bitMask(pinIndex)) != 0) {
            pin_val = GPIO_VALUE.HIGH;   // high
        } else {
            pin_val = GPIO_VALUE.LOW;   // low
        }

        return new GPIO_Status(logicIndex, enabled_pin, pin_dir, pin_val);
    }
}
