/*
 * Initialises WCHUARTManager with the application, enumerates USB devices and opens only the first
 * at 115200 baud, registering a callback that hex-encodes each packet and passes it to jsCallback.
 * A permission failure sends a permission request instead; every other failure is printed and
 * leaves opened false.
 */
package utils;

import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;

import com.vallaria.wx.App;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;

/**
 * Opens the first WCH USB serial device found and forwards its data to jsCallback as uppercase hex
 * strings.
 */
public class KuLianVcUsb {
    private final String TAG = "KuLianVcUsb";
    public JSCallback jsCallback;
    /**
     * True once the device is open and its data is forwarded.
     */
    public boolean opened;

    public void openSerialPort() {
        //获取对象
        WCHUARTManager.getInstance().init(App.getWXApplication());
        ArrayList<UsbDevice> usbDeviceArrayList = null;
        try {
            //枚举设备
            usbDeviceArrayList = WCHUARTManager.getInstance().enumDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // opened stays false here, so a later openSerialPort call tries again.
        if (usbDeviceArrayList == null || usbDeviceArrayList.size() == 0) {
            System.out.println("no matched devices");
        } else {
            //打开第一个设备
            try {
                //打开设备
                WCHUARTManager.getInstance().openDevice(usbDeviceArrayList.get(0));
                //参数配置，波特率115200
                WCHUARTManager.getInstance().setSerialParameter(usbDeviceArrayList.get(0), 0, 115200, 8, 1, 0, false);


                //注册回调
                WCHUARTManager.getInstance().registerDataCallback(usbDeviceArrayList.get(0),
                        new IDataCallback() {
                            @Override
                            public void onData(int serialNumber, byte[] buffer, int length) {
                                // Encodes only the first length bytes, e.g. 0x05, 0xC8 give
                                // "05C8"; unlike KuLianVc01, repeated packets are not filtered.
                                StringBuilder val = new StringBuilder();
                                for (int i = 0; i < length; i++) {
                                    // & 0xFF: a byte of 0x80 or more gives two digits, not eight.
                                    String t = Integer.toHexString(buffer[i] & 0xFF);
                                    if (t.length() < 2) {
                                        val.append("0");
                                    }
                                    val.append(t.toUpperCase());
                                }
                                Log.d(TAG, "离线 语音接收到数据：" + val);
                                // jsCallback is read on each packet, so replacing it takes effect
                                // from the next packet.
                                if(jsCallback!=null){
                                    jsCallback.invokeAndKeepAlive(val);
                                }
                            }
                        });
                // Reached only if open, configuration and callback registration all returned
                // without throwing.
                opened = true;
            } catch (UartLibException e) {
                e.printStackTrace();
            } catch (NoPermissionException e) {
                e.printStackTrace();
                // opened stays false and nothing here retries, so the device opens only on a later
                // openSerialPort call once permission is granted.
                requestPermission(usbDeviceArrayList.get(0));
            } catch (ChipException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Any exception from the request is printed and dropped.
     */
    private void requestPermission(@NonNull UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().requestPermission(App.getWXApplication(), usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
