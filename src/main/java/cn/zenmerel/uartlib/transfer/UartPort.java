/*
 * Represents one USB serial device. open claims its interfaces, picks a chip driver, sets up modem
 * records and a 64 KiB receive buffer per serial index, and starts reader tasks for each endpoint
 * group on a thread pool. Incoming chunks arrive in onData, which sends interrupt endpoint packets
 * to the driver and data either to the data callback or into the port's buffer. read and
 * readAvailable drain that buffer under a shared lock. Configuration, GPIO and line control calls
 * pass straight to the driver, and close stops the readers, shuts the pool and closes the
 * connection.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chip.ChipInfoFactory;
import cn.zenmerel.uartlib.chipImpl.ChipFactory;
import cn.zenmerel.uartlib.chipImpl.SerialChip;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioController;
import cn.zenmerel.uartlib.modem.ByteModemStore;
import cn.zenmerel.uartlib.modem.IntModemStore;
import cn.zenmerel.uartlib.util.HexUtils;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 表示一个USB串口设备的抽象对象
 */
public final class UartPort implements RequestReader.RequestDataListener {

    private UsbDevice device;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private boolean opened = false;
    private ChipInfo chipInfo;
    /**
     * Keyed "INT i" or "BULK i" by group index, so a group's interrupt and bulk readers sit side
     * by side; close stops every entry.
     */
    private HashMap<String, ReadThread> readers;
    private final int bufferSize = 64 * 1024;
    /**
     * One buffer per serial index, written by appendToBuffer and emptied by read and
     * readAvailable; the ByteBuffer position is the count of unread bytes.
     */
    private HashMap<Integer, ByteBuffer> buffers;
    private IDataCallback dataCallback;
    /**
     * A fair lock shared by appendToBuffer, read and readAvailable, so waiting threads get it in
     * arrival order and buffer position and limit change under one holder at a time.
     */
    private Lock lock = new ReentrantLock(true);
    private IModemStatus modemStatusListener;
    private ThreadPoolExecutor executor;
    private SerialChip chipDriver = null;

    /**
     * 创建一个UartPort,属于一个UsbDevice
     *
     * @param usbManager 设备管理者
     * @param device     此用于端口的设备
     */
    public UartPort(@NonNull UsbManager usbManager, @NonNull UsbDevice device) {
        this.device = device;
        this.usbManager = usbManager;
        readers = new HashMap<>();
        buffers = new HashMap<>();
    }

    private void appendToBuffer(int serialNumber, byte[] data, int length) {
        ByteBuffer byteBuffer = buffers.get(serialNumber);
        if (byteBuffer != null) {
            try {
                lock.lock();
                // A full buffer is emptied, dropping everything unread, before the new chunk goes
                // in. If the chunk is larger than the space left, only its first remaining bytes
                // are stored. Example: with 65530 bytes buffered, a 10-byte chunk keeps 6 and
                // drops 4; the next chunk then finds 0 remaining and clears the buffer first.
                if (byteBuffer.remaining() == 0) {
                    ((Buffer) byteBuffer).clear();
                    Logger.warn("no enough buffer,clear buffer!");
                }
                if (byteBuffer.remaining() >= length) {
                    byteBuffer.put(data, 0, length);
                } else {
                    byteBuffer.put(data, 0, byteBuffer.remaining());
                    Logger.warn("no enough buffer,drop some data!");
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The keys must match the serial numbers that findSerialNumber returns. Data for an index
     * with no buffer is discarded in appendToBuffer without a log.
     */
    private void allocateBuffers(ChipInfo chipInfo) {
        for (int i = 0; i < chipInfo.getSerialCount(); i++) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            buffers.put(i, byteBuffer);
        }
    }

    public int getSerialError(int serialIndex, SerialErrorType errorType) {
        // Like the other driver calls, this needs a successful open; before it, chipDriver is
        // null.
        return chipDriver.getErrorCount(serialIndex, errorType);
    }

    /**
     * This is the only delegating method that checks connection before calling the driver.
     * sendData takes the bytes from index 0, then a length and a timeout, so the offset is applied
     * here and the bulk writes get the 2000 ms the library's control transfers use.
     */
    public int write(int serialNumber, byte[] buffer, int offset, int bufferLength) throws Exception {
        if (connection == null)
            throw new ChipException("the device isn't opened");
        // Math.min keeps the end inside the array: a 100-byte buffer with offset 90 and length 20
        // copies bytes 90 to 99. An offset beyond buffer.length makes copyOfRange throw.
        byte[] toSend = Arrays.copyOfRange(buffer, offset, Math.min(buffer.length, offset + bufferLength));
        return chipDriver.sendData(connection, serialNumber, toSend, bufferLength, 2000);
    }

    public GPIO_VALUE readGpio(int serialNumber) throws Exception {
        return chipDriver.getGpioValue(connection, serialNumber);
    }

    public void close() {
        // close needs a completed open, since executor is created near the end of open.
        for (ReadThread readThread : readers.values()) {
            if (readThread != null) readThread.stop();
        }
        // shutdown accepts no new tasks but does not interrupt running ones; running readers are
        // left to end through the stop calls above.
        executor.shutdown();
        connection.close();
        opened = false;
        // Drops this device's cached chip type from both caches.
        GpioController.removeChipTypeCache(device);
        ChipTypeDetector.removeCachedType(device);
    }

    @Override
    public synchronized void onData(UsbEndpoint ep, byte[] data, int dataLength) {
        // Maps the endpoint back to its serial index; a negative result drops the chunk with only
        // a debug log.
        int serialNumber = ChipInfoFactory.findSerialNumber(chipInfo, ep);
        if (serialNumber < 0) {
            Logger.debug("invalid serialNumber " + serialNumber);
        } else {
            // Packets from the interrupt endpoint go to the driver only and are never buffered or
            // passed to dataCallback.
            if (ChipInfoFactory.isInterruptEndpoint(chipInfo, ep)) {
                Logger.debug("receive from IntEndpoint " + serialNumber + " :" + HexUtils.bytesToHexString(data, dataLength));
                chipDriver.handleStatusPacket(connection, serialNumber, data, dataLength);
            } else {
                Logger.debug("receive data from serial " + serialNumber + " :" + HexUtils.bytesToHexString(data, dataLength));
                // When the driver frames its packets, extractPayload takes the data out. A null
                // result means there is nothing to deliver for this chunk.
                if (chipDriver.hasPacketFraming()) {
                    ByteBuffer buffer = chipDriver.extractPayload(data, dataLength);
                    if (buffer != null) {
                        // The payload length is limit minus position of the returned buffer, and
                        // the backing array is passed with that length.
                        int length = buffer.limit() - buffer.position();
                        byte[] packet = buffer.array();
                        if (dataCallback != null) {
                            dataCallback.onData(serialNumber, packet, length);
                        } else appendToBuffer(serialNumber, packet, length);
                    }
                } else {
                    // Each chunk goes to dataCallback when one is set, otherwise into the serial's
                    // buffer, never both; with a callback set, read and readAvailable find nothing
                    // new.
                    if (dataCallback != null) {
                        dataCallback.onData(serialNumber, data, dataLength);
                    } else appendToBuffer(serialNumber, data, dataLength);
                }

            }
        }
    }

    public void setDataCallback(IDataCallback callback) {
        this.dataCallback = callback;
    }

    public void setModemStatusListener(IModemStatus listener) {
        this.modemStatusListener = listener;
    }

    public boolean configure(int serialNumber, int baudRate, int dataBits, int stopBits, int parity, boolean flow) {
        return chipDriver.setSerialConfig(connection, device, serialNumber, baudRate, dataBits, stopBits, parity, flow);
    }

    public boolean setGpioValue(int serialNumber, GPIO_VALUE value) throws Exception {
        return chipDriver.setGpioValue(connection, serialNumber, value);
    }

    public boolean setBreak(int serialNumber, boolean enabled) throws Exception {
        return chipDriver.setBreak(connection, device, serialNumber, enabled);
    }

    public boolean configureGpio(int serialNumber, boolean enabled, GPIO_DIR direction) throws Exception {
        return chipDriver.setGpioDirection(connection, serialNumber, enabled, direction);
    }

    /**
     * timeout is a number of 1 ms sleeps and acts as a lower bound. Once at least length bytes are
     * buffered, everything buffered is returned. Example: length 10 with 25 buffered returns 25
     * bytes. The result is null on timeout, when timeout is 0 or less, for an unknown port, or when
     * the calling thread is interrupted, which keeps its interrupt flag.
     */
    public byte[] read(int serialNumber, int length, int timeout) {
        byte[] data = null;
        ByteBuffer byteBuffer = buffers.get(serialNumber);
        if (byteBuffer != null) {
            for (int i = timeout; i > 0; i--) {
                if (byteBuffer.position() >= length) {
                    try {
                        lock.lock();
                        // Sized from the position read under the lock, so bytes appended between
                        // the unlocked check and the lock are included.
                        data = new byte[byteBuffer.position()];
                        ((Buffer) byteBuffer).flip();
                        // flip exposes bytes 0 to position, get copies them all, and compact then
                        // leaves position at 0 because nothing is left, ready for appends.
                        // Example: 25 buffered bytes give a 25-byte array and an empty buffer.
                        byteBuffer.get(data);
                        byteBuffer.compact();
                    } finally {
                        lock.unlock();
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } else {
            Logger.debug("未找到对应的设备缓冲区");
        }
        return data;
    }

    public ChipInfo getChipInfo() {
        return chipInfo;
    }

    public GPIO_Status getGpioStatus(int serialIndex) throws Exception {
        return chipDriver.getGpioStatus(connection, serialIndex);
    }

    public boolean setDtr(int serialIndex, boolean enabled) throws Exception {
        return chipDriver.setDtr(connection, device, serialIndex, enabled);
    }

    public UsbDevice getDevice() {
        return device;
    }


    public byte[] readAvailable(int serialNumber) {
        byte[] data = null;
        ByteBuffer byteBuffer = buffers.get(serialNumber);
        if (byteBuffer == null) {
            Logger.debug("未找到对应的设备缓冲区");
        } else {
            // Returns null without waiting or locking when nothing is buffered; otherwise it
            // drains everything, as read does once its threshold is met.
            if (byteBuffer.position() == 0) {
                return null;
            }
            try {
                lock.lock();
                data = new byte[byteBuffer.position()];
                ((Buffer) byteBuffer).flip();
                byteBuffer.get(data);
                byteBuffer.compact();
            } finally {
                lock.unlock();
            }
        }
        return data;

    }

    public boolean setRts(int serialNumber, boolean level) throws Exception {
        return chipDriver.setRts(connection, device, serialNumber, level);
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * 打开设备
     */
    public void open() throws ChipException {
        // The steps run in order and any failure throws ChipException; opened becomes true only
        // after every reader has been submitted.
        connection = usbManager.openDevice(device);
        if (connection == null) throw new ChipException("open device fail");
        ChipInfo chipInfo = ChipFactory.buildChipInfo(connection, device);
        if (chipInfo == null)
            throw new ChipException("the chip contains incorrect interface or endpoint");
        this.chipInfo = chipInfo;
        for (ChipInfo.EndpointGroup group : chipInfo.getEndpointGroups()) {
            if (group.getIntInterface() != null) {
                // force true lets Android detach a kernel driver holding the interface; in each
                // group the interrupt interface, if any, is claimed before the bulk one.
                if (!connection.claimInterface(group.getIntInterface(), true))
                    throw new ChipException("claimInterface IntUsbInterface fail");
            }
            if (!connection.claimInterface(group.getBulkInterface(), true))
                throw new ChipException("claimInterface BulkUsbInterface fail");
        }
        chipDriver = ChipFactory.selectCreator(chipInfo.getChipType());
        if (chipDriver == null) throw new ChipException("fail to get matched serial port!");
        // The driver is bound to the chip info and given modemForwarder before openDevice runs, so
        // the path to the listener exists during chip setup.
        chipDriver.bindChip(chipInfo);
        chipDriver.setModemStatusListener(modemForwarder);
        if (!chipDriver.openDevice(connection, device)) {
            throw new ChipException("init chip fail!");
        }
        // Modem and flow records for every serial index are created before any reader is started.
        ByteModemStore.getInstance().init(device, chipInfo.getSerialCount());
        IntModemStore.getInstance().init(device, chipInfo.getSerialCount());
        allocateBuffers(chipInfo);

        // Pool sizes follow the serial count: with 2 serial indexes the core is 5 threads and the
        // maximum 9, extra threads idle for 5 seconds are ended, and up to 8 tasks wait in the
        // queue. A rejected task is only logged, so that reader never runs.
        executor = new ThreadPoolExecutor(chipInfo.getSerialCount() * 2 + 1, chipInfo.getSerialCount() * 2 + 5, 5,
                TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Logger.debug("Thread pool reject!");
            }
        });

        for (ChipInfo.EndpointGroup group : chipInfo.getEndpointGroups()) {
            if (group.getInterruptEndpoint() != null) {
                // Each reader gets the group index as its serial number and this port as callback.
                ReadThread intReadThread = new ReadThread(group.getIndex(), chipInfo.getChipType(), connection, group.getInterruptEndpoint());
                intReadThread.setCallback(this);
                readers.put("INT " + group.getIndex(), intReadThread);
                executor.execute(intReadThread);
            }
            ReadThread readThread = new ReadThread(group.getIndex(), chipInfo.getChipType(), connection, group.getBulkInEndpoint());
            readThread.setCallback(this);
            readers.put("BULK " + group.getIndex(), readThread);
            executor.execute(readThread);
        }
        this.opened = true;

    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Drives the driver's isGpioSupported.
     */
    public boolean isGpioSupported() throws Exception {
        return chipDriver.isGpioSupported(connection);
    }

    /**
     * 获取GPIO全部索引状态
     */
    public List<GPIO_Status> getAllGpioStatus() throws Exception {
        return chipDriver.getAllGpioStatus(connection);
    }

    /**
     * Returns chipDriver.getGpioCount, not chipInfo.getSerialCount.
     */
    public int getGpioCount() throws Exception {
        return chipDriver.getGpioCount(connection);
    }

    /**
     * Created once with the port and handed to the driver in open. It reads modemStatusListener at
     * each event, so the listener can be set before or after open; with none set, events are
     * dropped, though status changes are still logged.
     */
    private final IModemStatus modemForwarder = new IModemStatus() {
        @Override
        public void onFrameError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onFrameError(serialNumber);
        }

        @Override
        public void onOverrunError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onOverrunError(serialNumber);
        }

        @Override
        public void onParityError(int serialNumber) {
            if (modemStatusListener != null) modemStatusListener.onParityError(serialNumber);
        }

        @Override
        public void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised) {
            Logger.debug(String.format(Locale.getDefault(), "serialNumber: %d ---isDCDRaised: %b," +
                    "isDSRRaised: %b,isCTSRaised %b,isRINGRaised: %b", serialNumber, isDCDRaised, isDSRRaised,
                    isCTSRaised, isRINGRaised));
            if (modemStatusListener != null)
                modemStatusListener.onStatusChanged(serialNumber, isDCDRaised, isDSRRaised,
                        isCTSRaised, isRINGRaised);
        }
    };
}
