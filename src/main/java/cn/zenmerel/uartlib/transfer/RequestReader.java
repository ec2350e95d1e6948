/*
 * Drives asynchronous USB reads. run registers its endpoint with SingleRequestManager, then blocks
 * in requestWait, hands each completed request's bytes to the listener and requeues that request's
 * endpoint, until stop clears the flag. requestWait returns a completed request for any endpoint
 * on the connection, so one reader may deliver another endpoint's data; the listener gets the
 * request's own endpoint and must route by it. log discards its text; only logWithSerial writes
 * through Logger.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;

public class RequestReader implements Runnable {

    private RequestDataListener listener;
    private int serialNumber;
    private final int requestCount = 16;
    private final int bufferSize = 64;
    private UsbRequest currentRequest;
    private ChipModel chipType;

    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
    private UsbRequest[] requests;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private volatile boolean running = false;
    private ByteBuffer[] buffers;

    public RequestReader(int serialNumber, @NonNull ChipModel chipType, @NonNull UsbDeviceConnection connection,
                                  @NonNull UsbEndpoint endpoint) {
        this.serialNumber = serialNumber;
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        // Raises the thread that constructs the reader; run raises its own thread separately.
        raisePriority();
    }

    public void raisePriority(){
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void setListener(RequestDataListener listener) {
        this.listener = listener;
    }

    public void log(String msg) {
        // 日志输出已关闭
    }

    public void stop() {
        running = false;
        SingleRequestManager.getInstance().stop(endpoint);
    }

    public void logWithSerial(String msg) {
        Logger.debug(String.format(Locale.getDefault(), "串口%d %s", serialNumber, msg));
    }

    @Override
    public void run() {
        running = true;
        log("读线程开始运行");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        SingleRequestManager.getInstance().registerEndpoint(connection, endpoint);
        while (running) {
            log("-----read loop-----");
            UsbRequest doneRequest = connection.requestWait();
            if (doneRequest != null) {
                log("本串口属于端点:" + endpoint.getEndpointNumber());
                if (!doneRequest.equals(SingleRequestManager.getInstance().getRequest(endpoint))) {
                    log("该request属于其他端点");
                }
                // From here on, the request's own endpoint shadows the field. Buffer lookup,
                // delivery and requeue all use the endpoint that completed, which may differ from
                // this reader's.
                UsbEndpoint endpoint = doneRequest.getEndpoint();
                log("该request属于端点:" + doneRequest.getEndpoint().getEndpointNumber());

                ByteBuffer buffer = SingleRequestManager.getInstance().getBuffer(endpoint);
                // With no buffer the request is skipped and not requeued, so that endpoint gets no
                // new read from this pass.
                if (buffer == null){
                    log("该request的缓冲区不存在");
                    continue;
                }
                // After a queued ByteBuffer read completes, its position is the number of bytes
                // received; the whole backing array goes to the listener with that count.
                int length = buffer.position();
                byte[] data = buffer.array();
                if (length > 0) {
                    // 说明收到了数据
                    if (listener != null) listener.onData(endpoint, data, length);
                } else if (length < 0) {
                    log("read error: " + length);
                }
                // Requeued only after onData returns, so the listener has finished with the array
                // before the endpoint is handed back; a zero or negative length is requeued too.
                SingleRequestManager.getInstance().requeue(endpoint);
            } else {
                log("get null request");
            }
        }
        log("读线程结束运行");
    }


    public interface RequestDataListener {
        void onData(UsbEndpoint ep, byte[] data, int dataLength);
    }

}
