/*
 * Handles the chip's GPIO like GpioUartChip, but each request goes over a UsbDeviceConnection
 * through UsbTransfer, with pins forming one 16-bit set in which a pin index is a bit position.
 * getAllStatus builds enable, direction and level words from an ENABLE_CMD read followed by an
 * INFO_CMD read, both with value and index zero. setPinValue checks that snapshot before sending
 * SET_CMD. configurePin edits one bit of the enable and direction words taken from the ENABLE_CMD
 * reply and sends them with WRITE_CMD. A pin therefore needs configurePin (enabled, OUT) before
 * setPinValue accepts it.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.Logger;

/**
 * 通过USB控制传输操作芯片GPIO
 */
public class GpioUsbChip {
    /**
     * Request codes for the UsbTransfer calls, with the same values as in GpioPins and
     * GpioUartChip.
     */
    private static int ENABLE_CMD = 0xAD; // 使能GPIO
    private static int WRITE_CMD  = 0xAA; // 使能控制，方向控制
    private static int INFO_CMD   = 0xA9; // 获取信息
    private static int SET_CMD    = 0xAB; // 设置GPIO

    /**
     * 获取芯片全部GPIO的使能、方向和电平状态
     *
     * @param connection    使用端口
     * @return  GPIO 全状态信息
     */
    public static GPIO_All_Status getAllStatus(UsbDeviceConnection connection) throws GPIOException {
        byte[] buffer = new byte[4];
        int len;

        // =========== 首先获取 GPIO 使能状态 =============
        len = UsbTransfer.controlRead(connection, ENABLE_CMD, 0x0, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        // Bytes 0 and 1 of the enable reply form the enable word, high byte first; bytes 2 and 3
        // are read but not used by this method.
        byte enable_data_H = buffer[0];     // gpio 使能状态高8位
        byte enable_data_L = buffer[1];     // gpio 使能状态低8位
        byte force_data_H = buffer[2];
        byte force_data_L = buffer[3];

        // =========== 然后获取 GPIO 信息 =============
        len = UsbTransfer.controlRead(connection, INFO_CMD, 0x0, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        byte dir_data_H = buffer[0];    // gpio 方向信息高8位
        byte dir_data_L = buffer[1];    // gpio 方向信息低8位
        byte val_data_H = buffer[2];    // gpio 电平信息高8位
        byte val_data_L = buffer[3];    // gpio 电平信息低8位

        // Each word is two reply bytes joined high then low, each masked with 0xff so a byte like
        // 0xF0 is not sign-extended; e.g. 0xF0 and 0x0F give 0xF00F.
        return new GPIO_All_Status(
                (short) ((((enable_data_H&0xff) << 8) | (enable_data_L&0xff))),
                (short) (((dir_data_H&0xff) << 8) | (dir_data_L&0xff)),
                (short) (((val_data_H&0xff) << 8) | (val_data_L&0xff)));
    }

    /**
     * Fails with GPIOException when the pin's enable or direction bit is clear in the snapshot
     * from getAllStatus; otherwise returns whether the SET_CMD write reported a non-negative
     * result.
     */
    public static boolean setPinValue(UsbDeviceConnection connection, int index, @NonNull GPIO_VALUE pin_value)
            throws GPIOException {
        GPIO_All_Status status = getAllStatus(connection);
        short chip_enable = status.getGPIOEnable();
        short chip_direction = status.getGPIODir();
        short chip_value = status.getGPIOVal();

        if ((chip_enable & GpioController.bitMask(index)) == 0) {
            throw new GPIOException("this gpio isn't enabled");
        }
        if ((GpioController.bitMask(index) & chip_direction) == 0) {
            throw new GPIOException("this gpio's dir isn't out");
        }

        // 修改数据
        short chip_mask;
        short chip_value_;
        // Mask and new level word are built separately: the level word copies every other pin's
        // current level, and the mask marks the one bit the chip should apply.
        chip_mask = (short) (1 << index);    // 设置掩码,新值比特位为1时将值写入GPIO
        if (pin_value == GPIO_VALUE.HIGH) {
            chip_value_ = (short) (chip_value | GpioController.bitMask(index));
        } else {
            chip_value_ = (short) (chip_value & ~GpioController.bitMask(index));
        }

        //发出设置请求，通过SET_CMD同时发送GPIO电平 和 掩码
        int value, index_;
        // Example: mask 0x0001 and new level word 0x8001 give value 0x8000 and index 0x0101, the
        // high bytes going in value and the low bytes in index.
        value = (((chip_mask & 0xff00) >> 8) | (chip_value_ & 0xff00));
        index_ = (((chip_value_ & 0xff) << 8) | (chip_mask & 0xff));

        int retval = UsbTransfer.controlWriteTimeout( //发出配置请求
                connection, SET_CMD,
                value, index_, 2000);
        if (retval < 0) return false;

        return true;
    }

    /**
     * 配置单个引脚
     *
     * @param connection    使用端口
     * @param index         gpio号
     * @param enable        是否使能
     * @param pin_dir       引脚方向
     * @return true 设置成功
     */
    public static boolean configurePin(UsbDeviceConnection connection,int index, boolean enable, @NonNull GPIO_DIR pin_dir)
            throws GPIOException {
        Logger.log("enable Chip GPIO index: " + index);

        // =========== 获取 GPIO 使能状态 =============
        byte[] buffer = new byte[4];
        // Reads only the enable reply; its four bytes become the enable word (bytes 0 and 1) and
        // the force word holding direction (bytes 2 and 3), both high byte first.
        int len = UsbTransfer.controlRead(connection, ENABLE_CMD, 0x0, 0x0, buffer);
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        byte enable_data_H = buffer[0];
        byte enable_data_L = buffer[1];
        byte force_data_H = buffer[2];
        byte force_data_L = buffer[3];

        // =-=-=- 修改送到芯片的数据 -=-=-=
        int enable_data = ((enable_data_H&0xff) << 8) | (enable_data_L&0xff);
        int force_data  = ((force_data_H&0xff)  << 8) | (force_data_L&0xff);
        if (enable) {
            // One bit changes per word, so configuring a pin leaves the other fifteen as the chip
            // reported them.
            enable_data = enable_data | GpioController.bitMask(index);
        } else {
            enable_data = enable_data & (~GpioController.bitMask(index));   // 比特位清零
        }
        if ((pin_dir == GPIO_DIR.OUT)) {
            force_data = force_data | GpioController.bitMask(index);
        } else {
            force_data = force_data & (~GpioController.bitMask(index));     // 比特位清零
        }

        //发出配置请求
        int value, index_;
        // The (byte) casts followed by & 0xff just keep the low eight bits. Example: enable word
        // 0x0001 and force word 0x0000 give value 0x0000 and index 0x0001.
        value = (((enable_data & 0xff00) >> 8) | (force_data & 0xff00));
        index_ = (((byte) (enable_data & 0xff)) & 0xff) | ((((byte) (force_data & 0xff)) & 0xff) << 8);
        int retval = UsbTransfer.controlWriteTimeout( //发出配置请求
                connection, WRITE_CMD,
                value, index_, 2000);
        if (retval < 0) return false;

        return true;
    }

    /**
     * 获取gpio的方向和电平信息
     *
     * @param connection    使用端口
     * @return 0x??00: 方向信息 & 0x00??: 电平信息
     */
    public static short getGpioInfo(UsbDeviceConnection connection)
            throws GPIOException {
        byte[] buffer = new byte[4];
        //发出获取 GPIO 信息(方向信息 & 电平信息) 请求
        int len = UsbTransfer.controlRead(connection, INFO_CMD, 0x0, 0x0, buffer);
        // A negative length throws; otherwise bytes 2 and 3 of the INFO_CMD reply become the high
        // and low bytes of the result, and bytes 0 and 1 are not used.
        if (len < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        } else {
            byte dir_data = buffer[2];  // gpio 方向信息
            byte val_data = buffer[3];  // gpio 电平信息
            int ret = ((dir_data&0xff) << 8) | (val_data&0xff);
            return (short) ret;
        }
    }
}
