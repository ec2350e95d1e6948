/*
 * Drives a USB serial chip whose bulk data is framed: each outgoing packet starts with a two-byte
 * little-endian payload length, and each incoming packet has that header stripped. bindChip stores
 * the ChipInfo that configuration, break control and sending rely on, sizes the reusable receive
 * buffer and sets up per-port error counters. handleStatusPacket decodes status packets. It
 * reports modem-line changes to the listener only when they differ from the last value seen for
 * that port, and counts overrun, parity and frame errors before forwarding them. Line,
 * configuration and transfer work is delegated to the shared helpers SerialConfigurator,
 * ChipControl and UsbTransfer.
 */
package cn.zenmerel.uartlib.chipImpl.ch34x;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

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
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Serial driver for the CH347. openDevice does nothing and hasPacketFraming always returns true. Every
 * GPIO, getGpioCount and isGpioSupported call throws.
 */
public class CH347Chip extends ErrorCounters implements SerialChip {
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
    /**
     * unpackData overwrites this buffer on every call, so a ByteBuffer it returned is valid only
     * until the next packet is unpacked.
     */
    private byte[] mBuffer;
    /**
     * While this is null, handleStatusPacket returns before counting anything, so error counters
     * stay unchanged.
     */
    private IModemStatus modemStatusListener;
    /**
     * Maps a port index to the last modem nibble reported for it, so a repeated identical change
     * packet is not reported twice.
     */
    private HashMap<Integer, Byte> lastStatus;

    public CH347Chip() {
        Logger.debug("CH347 serial port created!");
        lastStatus = new HashMap<>();
    }

    /**
     * Returns -1 for a null type and the matching ErrorCounters total for OVERRUN, PARITY or
     * FRAME. Any other type returns -2.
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


    /**
     * DTR and RTS go straight to ChipControl and do not read chipInfo.
     */
    @Override
    public boolean setDtr(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean high) throws ChipException {
        return ChipControl.setDtr(connection, device, portIndex, high);
    }

    @Override
    public boolean setRts(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean high) throws ChipException {
        return ChipControl.setRts(connection, device, portIndex, high);
    }

    @Override
    public boolean setBreak(@NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, int portIndex, boolean breakOn) throws ChipException {
       // The breakOn flag is passed as the enable argument of ChipControl.setPortEnable, together
       // with the bound chip type.
       return ChipControl.setPortEnable(connection, device, portIndex, breakOn, chipInfo.getChipType());
    }

    @Override
    public boolean hasPacketFraming() {
        return true;
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int portIndex) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioValue(UsbDeviceConnection connection, int portIndex, GPIO_VALUE value) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setGpioDirection(UsbDeviceConnection connection, int portIndex, boolean enable, GPIO_DIR dir) throws Exception {
        throw new Exception("Not support yet!");
    }


    @Override
    public ChipInfo buildChipInfo(@NonNull UsbDevice device, ChipModel chipType) {
        return ChipInfoBuilder.buildChipInfo(device, chipType);
    }

    /**
     * Must run before setSerialConfig, sendData and setBreak, because they read chipInfo. It also
     * sizes the receive buffer that unpackData fills. Error counters are initialised for
     * getSerialCount() ports.
     */
    @Override
    public void bindChip(@NonNull ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        mBuffer = new byte[chipInfo.getBufferSize()];
        initCounters(chipInfo.getSerialCount());
    }

    @Override
    public void handleStatusPacket(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buffer, int realLength) {
        if(modemStatusListener == null){
            return;
        }
        // Only the valid part of the array counts, and anything shorter than 4 bytes is dropped.
        // Byte 1 holds the packet kind.
        int bufLength = Math.min(buffer.length,realLength);
        if(bufLength < 4){
            return;
        }
        byte status = buffer[1];
        if(status == Ch34xPort.STATUS_CHANGED_BIT){
            // In a change packet the line states sit in the last valid byte and are inverted to
            // active-high. For example, a last byte of 0xF6 gives ~0xF6 & 0xF = 0x09, which
            // reports dcd and cts.
            status = buffer[bufLength-1];
            byte value =(byte) (~status & 0xf);
            // The first change packet for a port is always reported, because no previous value is
            // stored yet.
            if(lastStatus.containsKey(portIndex)){
                Byte temp = lastStatus.get(portIndex);
                if(temp!=null&&temp==value){
                    return;
                }
            }
            lastStatus.put(portIndex,value);

            Logger.debug("---changed!");
            // Bit 3 is reported as dcd, bit 1 as dsr, bit 0 as cts and bit 2 as ri; a value of
            // 0x02 sets only dsr.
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
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public GPIO_VALUE getGpioValue(UsbDeviceConnection connection, int portIndex) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean isGpioSupported(UsbDeviceConnection mUsbConnection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int sendData(@NonNull UsbDeviceConnection connection, int portIndex, byte[] buffer, int realLength, int timeoutMillis) throws ChipException {
        if(chipInfo == null){
            throw  new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return writeBulkData(connection,chipInfo,portIndex,buffer,realLength,timeoutMillis);
    }

    /**
     * Finds the endpoint group whose index equals portIndex and returns -2 if there is none. An
     * empty write on a known port returns 0 without sending anything.
     */
    private static int writeBulkData(@NonNull UsbDeviceConnection connection, ChipInfo chipInfo, int portIndex, byte[] buffer, int realLength, int timeoutMillis) {
        int totalBytes = 0;

        for (ChipInfo.EndpointGroup epGroupInfo : chipInfo.getEndpointGroups()) {
            if (epGroupInfo.getIndex() == portIndex) {
                if (realLength == 0) {
                    return 0;
                }
                //这里进行了拆包
                //发送数据
                UsbEndpoint epBulkOut = epGroupInfo.getBulkOutEndpoint();
                int maxPacketSize = epBulkOut.getMaxPacketSize();
                // Two bytes of each packet go to the length header. With a max packet size of 512,
                // each packet carries 510 bytes, and the header for 510 is 0xFE, 0x01.
                int actualMaxLength = maxPacketSize - 2;
                //头两位是长度标识
                byte[] mOutBuffer = new byte[maxPacketSize];

                int useLength = Math.min(buffer.length, realLength);
                // t counts the full packets. For 1200 bytes and 510 per packet, t = 2 full packets
                // (1020 bytes) and the remainder below sends 180.
                int t = useLength / actualMaxLength;
                for (int i = 0; i < t; i++) {
                    mOutBuffer[0] = (byte) ((actualMaxLength) & 0xFF);
                    mOutBuffer[1] = (byte) (((actualMaxLength) & 0xFF00) >> 8);
                    System.arraycopy(buffer, actualMaxLength * i, mOutBuffer, 2, actualMaxLength);

                    if (UsbTransfer.sendPacket(connection, epBulkOut, mOutBuffer, timeoutMillis)) {
                        totalBytes += actualMaxLength;
                    } else {
                        // A failed full packet stops the loop and returns only the bytes confirmed
                        // so far.
                        return totalBytes;
                    }

                }

                int left = useLength % actualMaxLength;
                // A failure of this last partial packet is seen only as a smaller total.
                if (left != 0) {
                    mOutBuffer[0] = (byte) ((left) & 0xFF);
                    mOutBuffer[1] = (byte) (((left) & 0xFF00) >> 8);
                    System.arraycopy(buffer, actualMaxLength * t, mOutBuffer, 2, left);
                    if (UsbTransfer.sendPacket(connection, epBulkOut, mOutBuffer, timeoutMillis)) {
                        totalBytes += left;
                    }
                }
                return totalBytes;
            }
        }
        return -2;
    }


    /**
     * Returns null when fewer than 2 bytes are valid, when the header length exceeds the valid
     * bytes, or when it exceeds mBuffer. It also returns null if bindChip has not allocated
     * mBuffer yet.
     */
    public ByteBuffer unpackData(byte[] source, int realLength) {
        int bufLength = Math.min(source.length,realLength);
        if(bufLength < 2){//长度小于2,不处理
            return null;
        }
        //解析数据
        final int lengthIndex = 0;
        // The length is little-endian, matching the header writeBulkData builds. For example, 0x03
        // 0x00 gives 3, so at least 5 valid bytes are needed.
        int dataLength = (source[lengthIndex] & 0xFF) + (source[lengthIndex + 1] & 0xFF) * 256;
        if(bufLength < 2+dataLength){//长度不足,不处理
            return null;
        }

        ByteBuffer buffer = null;
        //要把报头去掉
        if(mBuffer != null){
            if(dataLength > mBuffer.length){
                return null;
            }
            System.arraycopy(source, 2, mBuffer, 0, dataLength);
            // The result wraps the shared mBuffer rather than a fresh copy.
            buffer = ByteBuffer.wrap( mBuffer, 0, dataLength);
        }
        return buffer;
    }

    @Override
    public ByteBuffer extractPayload(byte[] data, int realLength) {
        // Framed data goes through unpackData, so a null return means the packet was too short or
        // too long to use.
        return unpackData(data, realLength);
    }
}
