/*
 * Wraps UsbDeviceConnection control and bulk transfers for the chip classes. The control helpers
 * always use a vendor request type, adding the IN direction bit for reads. They return the
 * controlTransfer result, which is a byte count or a negative number on failure. sendBulkData
 * finds the bulk OUT endpoint by group index and sends the data through sendPacket in pieces no
 * larger than that endpoint's max packet size.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.util.HexUtils;
import cn.zenmerel.uartlib.util.Logger;

public class UsbTransfer {

    public final class ControlConstants {
        /**
         * USB_DIR_OUT is zero, so this is the vendor type alone. OR-ing in USB_DIR_IN gives the
         * vendor IN type used by the reads.
         */
        public static final int VENDOR_OUT = (UsbConstants.USB_TYPE_VENDOR) | (UsbConstants.USB_DIR_OUT);
        public static final int NONE = 0;
        public static final int DEFAULT_FLAG = 0;
        public static final int FLAG_80 = 0x80;
    }

    /**
     * Has no data stage and a fixed 200 ms timeout, shorter than the 2000 ms that the register
     * writers pass to controlWriteTimeout.
     */
    public static int controlWrite(@NonNull UsbDeviceConnection connection, int request, int value, int index) {
        return connection.controlTransfer(ControlConstants.VENDOR_OUT, request, value, index,
                null, 0, 200);
    }

    public static int controlWriteTimeout(@NonNull UsbDeviceConnection connection, int request, int value, int index, int timeout) {
        return connection.controlTransfer(ControlConstants.VENDOR_OUT, request, value, index,
                null, 0, timeout);
    }

    /**
     * Asks for the full buffer length with a 2000 ms timeout; the device may return fewer bytes.
     */
    public static int controlRead(@NonNull UsbDeviceConnection connection, int request, int value, int index, byte[] buff) {
        return connection.controlTransfer(ControlConstants.VENDOR_OUT | UsbConstants.USB_DIR_IN, request, value, index,
                buff, buff.length, 2000);
    }

    public static int controlReadTimeout(@NonNull UsbDeviceConnection connection, int request, int value, int index, byte[] buff, int timeout) {
        return connection.controlTransfer(ControlConstants.VENDOR_OUT | UsbConstants.USB_DIR_IN, request, value, index,
                buff, buff.length, timeout);
    }

    /**
     * Returns -1 when no endpoint group has the given index. Otherwise it returns the number of
     * bytes written, which is less than len when a packet fails.
     */
    public static int sendBulkData(UsbDeviceConnection connection, ChipInfo chipInfo, int endpointNum, byte[] toSend, int len, int timeoutMillis) throws ChipException {
        if (connection == null) {
            throw new ChipException("the device isn't opened");
        }
        for (ChipInfo.EndpointGroup e : chipInfo.getEndpointGroups()) {
            if (endpointNum == e.getIndex()) {
                final UsbEndpoint writeEndpoint = e.getBulkOutEndpoint();
                int packetSize = writeEndpoint.getMaxPacketSize();
                // Clamping len to the array length keeps an oversized len from reading past the
                // end of toSend.
                len = Math.min(toSend.length, len);

                // With 150 bytes and 64-byte packets, this gives two full packets and a 22-byte
                // tail, 150 bytes in all when each one succeeds.
                final int quotient = len / packetSize;
                final int remainder = len % packetSize;
                int totalBytesWritten = 0;
                byte[] sendBuffer = new byte[packetSize];
                // 写数据最大不能超过MaxPacketSize
                for (int i = 0; i < quotient; i++) {
                    System.arraycopy(toSend, packetSize * i, sendBuffer, 0, packetSize);
                    if (!sendPacket(connection, writeEndpoint, sendBuffer, timeoutMillis)) {
                        // Stops at the first failed full packet, so no later data is sent after a
                        // gap.
                        return totalBytesWritten;
                    }
                    totalBytesWritten += sendBuffer.length;
                }
                //写剩下的数据
                if (remainder != 0) {
                    byte[] subData = new byte[remainder];
                    System.arraycopy(toSend, packetSize * quotient, subData, 0, remainder);
                    // A failed tail is not counted, so the caller sees only the full packets.
                    if (sendPacket(connection, writeEndpoint, subData, timeoutMillis)) {
                        totalBytesWritten += subData.length;
                    }
                }
                return totalBytesWritten;
            }
        }
        return -1;
    }

    public static boolean sendPacket(UsbDeviceConnection connection, UsbEndpoint writeEndpoint,byte[] packetBuffer,int timeoutMillis  ) {
        Logger.log("try send:" + HexUtils.bytesToHexString(packetBuffer, packetBuffer.length));
        // A short write counts as failure; only a transfer of the whole buffer returns true.
        if (connection.bulkTransfer(writeEndpoint, packetBuffer, packetBuffer.length,
                timeoutMillis) == packetBuffer.length) {
            Logger.log("send success");
            return true;
        }

        Logger.log("send fail");
        return false;
    }
}
