/*
 * Reads one USB endpoint in a loop with synchronous bulkTransfer calls and passes each non-empty
 * chunk, with the endpoint, to a RequestReader.RequestDataListener. The constructor sizes the read
 * array to the endpoint's max packet size. run loops until stop clears the flag, and stop also
 * asks SingleRequestManager to stop the endpoint.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;

public class BulkReader implements Runnable{

    private RequestReader.RequestDataListener listener;
    private int serialNumber;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private ChipModel chipType;
    private volatile boolean running = false;
    private final int bufferSize = 64;
    private byte[] readBuffer;
    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);

    public BulkReader(int serialNumber, @NonNull ChipModel chipType, @NonNull UsbDeviceConnection connection,
                                  @NonNull UsbEndpoint endpoint) {
        this.serialNumber = serialNumber;
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        prepare();
    }

    /**
     * 需要执行的初始化操作，在线程创建分配的时候调用
     */
    public void prepare(){
        // This raises the thread calling prepare, which from the constructor is the creating
        // thread; run raises its own thread again.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        readBuffer = new byte[endpoint.getMaxPacketSize()];
    }

    /**
     * 设置读数据的回调
     */
    public void setListener(RequestReader.RequestDataListener listener){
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
        // Setting the flag here means a stop made before run starts is overwritten, so stop ends
        // only a loop that is already running.
        running = true;
        log("读线程开始运行");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            /*========使用bulkTransfer读数据=========*/
            int read = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, 300);
            // The 300 ms timeout bounds how long each pass waits before running is checked again;
            // timeouts and errors return 0 or a negative value and are skipped. The same array is
            // refilled on the next pass, so a listener that keeps the bytes must copy them before
            // onData returns.
            if (read > 0){
                if (listener != null) listener.onData(endpoint, readBuffer, read);
            }
        }
    }

    public interface BulkDataListener{
        void onData(UsbEndpoint ep, byte[] data, int dataLength);
    }
}
