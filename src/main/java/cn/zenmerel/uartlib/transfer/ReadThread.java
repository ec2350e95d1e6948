/*
 * Reads one USB endpoint until stopped and hands each chunk to the callback with its endpoint and
 * length. A nonzero WCHUARTManager.getReadTimeout() selects blocking bulkTransfer into a
 * 16384-byte array. Zero selects asynchronous mode: the endpoint is registered with
 * SingleRequestManager, and the loop waits on connection.requestWait(), reads the completed buffer
 * and requeues it. The mode is checked on every pass, but registration happens only once at the
 * start of run. stop clears the running flag and cancels the endpoint's request.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 开启读取线程，保证读取的连续性
 */
public class ReadThread implements Runnable {
    private int portIndex;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private byte[] readBuffer;
    private RequestReader.RequestDataListener callback;
    /**
     * volatile so a stop() from another thread is seen by the loop; the flag is only checked
     * between blocking calls.
     */
    private volatile boolean running = false;
    private ChipModel chipType;

    final private int bufferCapacity = 64;
    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferCapacity);

    public ReadThread(int portIndex, @NonNull ChipModel chipType, @NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        this.portIndex = portIndex;
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        init();
    }

    public void init() {
        // Runs from the constructor, so this raises the priority of the thread creating the
        // object; run raises its own thread again.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        readBuffer = new byte[16384];
    }

    public void setCallback(RequestReader.RequestDataListener callback) {
        this.callback = callback;
    }

    /**
     * Left empty, so every log call in run does nothing.
     */
    public void log(String text) {
        // 调试日志，默认不输出
    }

    public void stop() {
        running = false;
        SingleRequestManager.getInstance().stop(endpoint);
    }

    public void logPort(String text) {
        Logger.log(String.format(Locale.getDefault(), "串口%d %s", portIndex, text));
    }

    @Override
    public void run() {
        running = true;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (WCHUARTManager.getReadTimeout() == 0) {
            SingleRequestManager.getInstance().registerEndpoint(connection, endpoint);
        }
        while (running) {
            if (WCHUARTManager.getReadTimeout() != 0) {
                // Only positive counts reach the callback. readBuffer is reused on the next pass,
                // so onData must copy the data.
                int len = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, WCHUARTManager.getReadTimeout());
                if (len > 0) {
                    if (callback != null) {
                        callback.onData(endpoint, readBuffer, len);
                    }
                }
            } else {
                // requestWait returns whichever request completed on this connection, which may
                // belong to another endpoint; the check below only logs that case.
                UsbRequest r = connection.requestWait();
                if (r != null) {
                    log("本串口属于端点:" + endpoint.getEndpointNumber());
                    if (!r.equals(SingleRequestManager.getInstance().getRequest(endpoint))) {
                        log("该request属于其他端点");
                    }
                    // Shadows the field, so the buffer lookup and the requeue use the endpoint of
                    // the completed request.
                    UsbEndpoint endpoint = r.getEndpoint();
                    log("该request属于端点:" + r.getEndpoint().getEndpointNumber());
                    ByteBuffer data = SingleRequestManager.getInstance().getBuffer(endpoint);
                    // After stop has removed the endpoint there is no buffer, so the loop skips
                    // both the callback and the requeue.
                    if (data == null) {
                        log("该request的缓冲区不存在");
                        continue;
                    }
                    // The buffer's position is read as the number of bytes received.
                    int readLen = data.position();
                    byte[] bytes = data.array();
                    if (readLen > 0) {
                        if (callback != null) {
                            callback.onData(endpoint,bytes,readLen);
                        }
                    } else if (readLen < 0) {
                        log("read error: " + readLen);
                    }
                    // The same buffer is cleared and queued again, so onData must copy bytes before
                    // returning.
                    SingleRequestManager.getInstance().requeue(endpoint);
                } else {
                    log("get null request");
                }
            }
        }
    }


    public interface ReadCallback {
        void onData(UsbEndpoint usbEndpoint, byte[] data, int len);
    }
}
