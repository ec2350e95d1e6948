/*
 * Opens a serial device with SerialPort and starts a ReadThread that blocks on its input stream,
 * hex-encodes each chunk and passes it to jsCallback, dropping a chunk equal to the last forwarded
 * one within one second. openSerialPort must succeed before sendSerialPort or closeSerialPort,
 * since both use the port and streams it sets. threadStatus is the stop flag shared with the
 * reader thread: false while reading, true after closeSerialPort.
 */
package utils;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Opens a serial device and reads it on a background thread. Each received chunk goes to
 * jsCallback as an uppercase hex string.
 */
public class KuLianVc01 {
    private final String TAG = "KuLianVc01";
    /**
     * Default device; a non-null path given to openSerialPort replaces it and stays for later
     * opens.
     */
    private String path = "/dev/ttysWK2";
    public boolean serialPortStatus = false; //是否打开串口标志
    public volatile boolean threadStatus; //线程状态，为了安全关闭线程
    public SerialPort serialPort = null;     //串口
    public InputStream inputStream = null;   //输入流
    public OutputStream outputStream = null; //输出流
    /**
     * 串口数据类
     */
    public String data_;
    /**
     * Read for every forwarded chunk, so it can be set or replaced after the port opens; while it
     * is null, data is only logged.
     */
    public JSCallback jsCallback;
    /**
     * 数据转换类
     */
    public ChangeTool changeTool = new ChangeTool();
    /**
     * 数据接收监听类
     */
    public OnDataReceiveListener onDataReceiveListener = null;

    public interface OnDataReceiveListener {
        public void onDataReceive(byte[] buffer, int size);
    }

    public void setOnDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

    // 打开串口
    public SerialPort openSerialPort() {
        return this.openSerialPort("/dev/ttysWK2", 115200);
    }


    /**
     * Returns null with no state changed when the device file does not exist; a null path reuses
     * the current one.
     */
    public SerialPort openSerialPort(String path, int baudrate) {
        if (path != null) {
            this.path = path;
        }

        File file = new File(this.path);
        if (file.exists()) {
            try {
                serialPort = new SerialPort(new File(this.path), baudrate, 0);
                serialPortStatus = true;
                // Reset before the thread starts, so a port reopened after closeSerialPort reads
                // again instead of leaving the loop at once.
                threadStatus = false; //线程状态
                //获取打开的串口中的输入输出流，以便于串口数据的收发
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();

                // 获取数据线程
                ReadThread readThread = new ReadThread();
                readThread.start();
            } catch (Exception e) {
                return null;
            }

            Log.d(TAG, "openSerialPort: 打开串口");
            return serialPort;
        }
        return null;
    }

    //关闭串口
    public void closeSerialPort() {
        // Both a true threadStatus and a failing read end ReadThread's loop; an IOException from
        // any close is dropped and skips the steps after it.
        try {
            inputStream.close();
            outputStream.close();
            serialPortStatus = false;
            threadStatus = true; //线程状态
            serialPort.close();
        } catch (IOException e) {
        }
    }

    // 发送数据
    public void sendSerialPort(String data) {
        // Writes the default-charset bytes of data and then one newline byte; an empty string
        // writes nothing, not even the newline, and data_ keeps the text decoded back from those
        // bytes.
        try {
            byte[] sendData = data.getBytes(); //转换二进制数据
            data_ = new String(sendData);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.write('\n');
                outputStream.flush();
            }
        } catch (IOException e) {
        }
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            Date lastTime = null;
            String lastVal = "";
            while (!threadStatus) {
                // At most 64 bytes per read, so a longer burst reaches JS as several hex strings;
                // a read of 0 or -1 bytes forwards nothing.
                byte[] buffer = new byte[64];
                int size; //读取数据的大小
                try {
                    size = inputStream.read(buffer);
                    if (size > 0) {
                        StringBuilder val = new StringBuilder();
                        for (int i = 0; i < size; i++) {
                            // Two uppercase digits per byte: byte 10 gives "a", padded to "0A";
                            // byte -1 masks to 255, "ff", appended as "FF".
                            String t = Integer.toHexString(buffer[i] & 0xFF);
                            if (t.length() < 2) {
                                val.append("0");
                            }
                            val.append(t.toUpperCase());
                        }
                        Log.d(TAG, "离线 语音接收到数据：" + val);
                        if (lastTime == null) {
                            lastTime = new Date();
                            lastVal = val.toString();
                            if(jsCallback!=null){
                                jsCallback.invokeAndKeepAlive(val);
                            }
                        } else {
                            Date now = new Date();
                            // Example: "0A0B" at 0 ms is forwarded; the same at 600 ms is skipped
                            // without moving lastTime; the same at 1200 ms is forwarded again, and
                            // any different value is forwarded at once.
                            long interval = now.getTime() - lastTime.getTime();
                            // 1秒内重复的数据不再回调
                            if (lastVal.equals(val.toString())&&interval<1000) {
                                continue;
                            } else {
                                lastTime = new Date();
                                lastVal = val.toString();
                                if(jsCallback!=null){
                                    jsCallback.invokeAndKeepAlive(val);
                                }
                            }
                        }

                    }

                } catch (IOException e) {
                    // A read error (the port closed or the device gone) is logged and ends the
                    // loop.
                    Log.d(TAG, "run: 数据读取异常：" + e.toString());
                    break;
                }
            }
        }
    }
}
