package cn.zenmerel.uartlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chipImpl.type.KnownDeviceRegistry;

import java.util.ArrayList;
import java.util.HashMap;

public class UsbDeviceUtils {
    /**
     * 获取已经插入的所有支持的芯片设备
     */
    public static ArrayList<UsbDevice> getChipDevices(@NonNull UsbManager usbManager) {
        ArrayList<UsbDevice> uartDeviceList = new ArrayList<UsbDevice>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Only devices whose vendor and product IDs are known to KnownDeviceRegistry are kept. The
        // list follows map iteration order and is empty when nothing matches.
        for (UsbDevice device : deviceList.values()) {
            if (KnownDeviceRegistry.isKnownDevice(device.getVendorId(), device.getProductId())) {
                uartDeviceList.add(device);
            }
        }
        return uartDeviceList;
    }

    /**
     * 请求usb设备权限
     */
    public static void requestUsbPermission(@NonNull UsbManager usbManager, @NonNull Context context, @NonNull UsbDevice device, int requestCode) {
        Intent intent = new Intent("cn.zenmerel.uartlib.permission").setPackage(context.getPackageName());
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there; UsbManager fills in the device and the answer. The intent names this app's
        // package, so no other app can take or alter it. A new requestCode for each request keeps
        // pending intents for different chips apart. The result comes back as a broadcast with the
        // action above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        }
        usbManager.requestPermission(device, pendingIntent);
    }

    /**
     * 查询usb设备权限
     */
    public static boolean hasUsbPermission(@NonNull UsbManager usbManager,@NonNull UsbDevice device){
        return usbManager.hasPermission(device);
    }
}
