/*
 * Opens a serial device and runs a background reader thread. The reader turns each chunk it reads
 * into a string, drops repeats within a second, and hands the value to
 * GlobalWebViewActivity.setCardValue and an optional JavaScript callback. openSerialPort sets up
 * the streams and starts the reader; closeSerialPort closes them and sets threadStatus so the loop
 * ends; sendSerialPort writes a line to the same port. Set jsCallback before opening, since the
 * reader takes its copy at start. The nested CardPlugin module is separate and only shows a test
 * toast.
 */
package utils;

import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.eros.framework.activity.GlobalWebViewActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SerialPortUtils  {


    private final String TAG = "SerialPortUtils";
    private String path;//串口路径;
    /**
     * Set true on open and false on close; nothing in this class reads it.
     */
    public boolean serialPortStatus = false;//是否打开串口标志
    public String data_;//串口数据
    public SerialPort serialPort = null;//串口
    public InputStream inputStream = null;//读串口
    public OutputStream outputStream = null;//写串口
    public ChangeTool changeTool = new ChangeTool();//数据转换类
    /**
     * Loop stop flag, false while reading and true once closed; volatile so the reader thread sees
     * a change made on another thread.
     */
    public volatile boolean threadStatus;//线程状态，为了安全终止线程
    public OnDataReceiveListener onDataReceiveListener = null;//数据接收监听

    public interface OnDataReceiveListener {
        public void onDataReceive(byte[] buffer, int size);
    }
    public void setOnDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

    public SerialPortUtils() {
        // Default device, used when openSerialPort gets a null path before any path was set.
        this.path = "/dev/ttyS2";
    }

    /**
     * 功  能：打开串口
     * 参  数：串口路径
     * 返回值：串口
     */
    public SerialPort openSerialPort(String path){
        // Opens at the default baud rate of 9600.
        return openSerialPort(path,9600);
    }

    public SerialPort openSerialPort(String path,int baudrate) {
        // A null path keeps the previous path, so later opens reuse the last device.
        if(path != null){
            this.path = path;
        }
        File device = new File(this.path);
        // A missing device file returns null without starting a reader; any exception while
        // opening also returns null.
        if (!device.exists()) {
            return null;
        }
        try {
            this.serialPort = new SerialPort(new File(this.path), baudrate, 0);
            this.serialPortStatus = true;
            this.threadStatus = false; //线程状态
            //获取打开的串口中的输入输出流，以便于串口数据的收发
            this.inputStream = this.serialPort.getInputStream();
            this.outputStream = this.serialPort.getOutputStream();
            ReadThread readthread = new ReadThread();
            // The callback is copied into the thread at start, so setting jsCallback afterwards
            // does not reach a running reader.
            readthread.jsCallback = jsCallback;
            readthread.start();
            Log.d(TAG,"openSerialPort: 打开串口");
            return this.serialPort;
        } catch (Exception e) {
            return null;
        }
    }
    public   JSCallback jsCallback  ;
    private class ReadThread extends Thread {

        public JSCallback jsCallback  ;
        @Override
        public void run() {
            super.run();
            Date lastTime = null;
            String lastVal = "";
            //判断进程是否在运行，更安全的结束进程
            while (!threadStatus) {
                Log.d(TAG,"while");
                // A fresh 64-byte buffer each pass, so one read returns at most 64 bytes.
                byte[] buffer = new byte[64];
                int size; //读取数据的大小
                try {
                    // An IOException (the port closed or the device gone) ends the loop.
                    size = inputStream.read(buffer);
                    if (size > 0) {
                        Log.d(TAG, "run: 接收到了数据：" + changeTool.ByteArrToHex(buffer));
                        Log.d(TAG, "run: 接收到了数据大小：" + String.valueOf(size));
                        // Decodes the whole buffer and keeps the first size-1 characters, dropping
                        // the last byte read: the 5 bytes "1234\r" become "1234". This assumes one
                        // character per byte.
                        String val = new String(buffer).substring(0,size-1);
                        // The first value is always delivered and starts the duplicate timer.
                        if(lastTime == null){
                            lastTime = new Date();
                            lastVal = val;
                            GlobalWebViewActivity.setCardValue(val);
                            if(jsCallback != null)
                                jsCallback.invokeAndKeepAlive(val);
                        }else{
                            Date date = new Date();
                            long timeDiff = date.getTime() - lastTime.getTime();
                            System.out.println("两个时间相差"+timeDiff+"毫秒");
                            // 一秒内重复的相同数据忽略
                            if(lastVal.equals(val) && timeDiff<1000){
                                continue;
                            }
                            lastTime = new Date();
                            lastVal = val;
                            GlobalWebViewActivity.setCardValue(val);
                            if(jsCallback != null)
                                jsCallback.invokeAndKeepAlive(val);
                        }
                    }
                } catch (IOException e) {
                    break;
                }
            }


        }
    }

    /**
     * 功  能：关闭串口
     */
    public void closeSerialPort() {
        try {
            this.inputStream.close();//关闭输入流
            this.outputStream.close();//关闭输出流
            this.serialPortStatus = false; //串口状态
            // Setting the flag makes the reader loop stop at its next check.
            this.threadStatus = true;
            this.serialPort.close();//关闭串口
        } catch (IOException e) {
        }
    }

    /**
     * 功  能：发送指令
     */
    public void sendSerialPort(String data) {
        Log.d(TAG,"sendSerialPort: 发送数据");
        try {
            // getBytes uses the platform default charset; data_ keeps the text rebuilt from those
            // bytes.
            byte[] sendData = data.getBytes(); //转换成字节数组
            this.data_ = new String(sendData);
            // An empty string writes nothing, not even the newline; otherwise the data is followed
            // by one '\n' byte and flushed.
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.write('\n');
                outputStream.flush();
            }
        } catch (IOException e) {
        }
    }



    @WeexModule(lazyLoad = true, name = "helloplugin")
    public static class CardPlugin extends WXModule{
        /**
         * uiThread = true runs the call on the main thread, where the Toast is shown.
         */
        @JSMethod(uiThread = true)
        public void hello() {
            Toast.makeText(mWXSDKInstance.getContext(), "Hello Eros test Plugin",
                    Toast.LENGTH_LONG).show();
        }
    }
}
