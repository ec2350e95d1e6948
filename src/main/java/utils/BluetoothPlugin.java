/*
 * Weex module that gives the page classic Bluetooth access: listing bonded devices, discovery,
 * bonding and unbonding, and SPP connections kept in a static map keyed by address. Every reply is
 * JSON text sent through invokeAndKeepAlive, so one callback can receive several results, such as
 * one per device found in a scan. Methods that need the radio go through enabledAdapter first, and
 * send and isConnected go through connected. Both helpers report their own failure and return
 * null, so callers just return. connect runs on its own thread and replaces any earlier socket for
 * the same address.
 */
package utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.vallaria.wx.App;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙：已配对设备、扫描、配对/取消配对，以及按地址保持的 SPP 串口连接。
 * 结果与 PrintPlugin.findBluetoothDevice 一样是 {"status":true|false,...} 的 JSON 文本。
 */
@WeexModule(lazyLoad = true, name = "bluetoothPlugin")
public class BluetoothPlugin extends WXModule {

    private static String TAG = BluetoothPlugin.class.getSimpleName();
    // 串口协议 (SPP) 的标准 UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 每个地址一个已连接的 socket；静态的，所有模块实例共用。
     */
    private static Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();
    /**
     * Created and registered on the application context only on the first scanDevice; later scans
     * reuse it. It reads scanCallback when each device is found, so results go to whichever
     * callback started the latest scan.
     */
    private static BroadcastReceiver foundReceiver;
    // 扫描结果交给最近一次 scanDevice 的回调
    private static JSCallback scanCallback;

    @JSMethod
    public void getDevices(JSCallback callback) {
        BluetoothAdapter adapter = enabledAdapter(callback);
        if (adapter == null) {
            return;
        }
        JSONArray devices = new JSONArray();
        // Only bonded devices are listed; an empty set still replies status true with an empty
        // devices array.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(describe(device));
        }
        JSONObject json = new JSONObject();
        json.put("status", true);
        json.put("devices", devices);
        callback.invokeAndKeepAlive(json.toString());
    }

    /**
     * 开始扫描，每发现一个设备回调一次 {"status":true,"name":..,"address":..}
     */
    @JSMethod
    public void scanDevice(JSCallback callback) {
        BluetoothAdapter adapter = enabledAdapter(callback);
        if (adapter == null) {
            return;
        }
        scanCallback = callback;
        if (foundReceiver == null) {
            foundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    JSONObject json = describe(device);
                    json.put("status", true);
                    scanCallback.invokeAndKeepAlive(json.toString());
                }
            };
            App.getWXApplication().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        // A discovery already running is cancelled so that startDiscovery begins a fresh one.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        // Only a failed start is reported here; on success the callback hears nothing until the
        // receiver reports devices.
        if (!adapter.startDiscovery()) {
            fail(callback, "扫描失败");
        }
    }

    @JSMethod
    public void bond(String address, JSCallback callback) {
        BluetoothAdapter adapter = enabledAdapter(callback);
        if (adapter == null) {
            return;
        }
        // createBond 为 true 表示配对已开始
        if (adapter.getRemoteDevice(address).createBond()) {
            succeed(callback, address);
        } else {
            fail(callback, "配对失败");
        }
    }

    @JSMethod
    public void unbond(String address) {
        // unbond has no callback, so a missing adapter is ignored silently, and the adapter need
        // not be enabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            // removeBond 是隐藏接口
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by removeBond itself, is only
            // logged; the page gets no result.
            Log.e(TAG, "removeBond", e);
        }
    }

    /**
     * 在子线程里打开 SPP socket，成功后按地址保存
     */
    @JSMethod
    public void connect(final String address, final JSCallback callback) {
        final BluetoothAdapter adapter = enabledAdapter(callback);
        if (adapter == null) {
            return;
        }
        // Runs off the calling thread because socket.connect() blocks until the connection
        // succeeds or fails.
        new Thread(new Runnable() {
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                    // 扫描会拖慢连接
                    adapter.cancelDiscovery();
                    socket.connect();
                    // The new socket is stored first and then any socket it replaced for the same
                    // address is closed, so a reconnect swaps the entry in one step.
                    BluetoothSocket old = sockets.put(address, socket);
                    if (old != null) {
                        old.close();
                    }
                    succeed(callback, address);
                } catch (IOException e) {
                    Log.e(TAG, "connect " + address, e);
                    // socket is still null if createRfcommSocketToServiceRecord threw, and close
                    // tolerates that.
                    close(socket);
                    fail(callback, "连接失败");
                }
            }
        }).start();
    }

    @JSMethod
    public void isConnected(String address, JSCallback callback) {
        // connected has already reported the failure when it returns null, so only success is sent
        // here.
        if (connected(address, callback) != null) {
            succeed(callback, address);
        }
    }

    @JSMethod
    public void send(String address, String val, JSCallback callback) {
        BluetoothSocket socket = connected(address, callback);
        if (socket == null) {
            return;
        }
        try {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            socket.getOutputStream().write(val.getBytes());
            socket.getOutputStream().flush();
            JSONObject json = new JSONObject();
            json.put("status", true);
            callback.invokeAndKeepAlive(json.toString());
        } catch (IOException e) {
            Log.e(TAG, "send " + address, e);
            // A failed write removes the address from the map and closes the socket, so later
            // calls answer "未连接" until connect runs again.
            sockets.remove(address);
            close(socket);
            fail(callback, "发送失败");
        }
    }

    /**
     * 默认适配器；没有蓝牙或蓝牙未开启时先回调失败，再返回 null
     */
    private BluetoothAdapter enabledAdapter(JSCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            fail(callback, "不支持蓝牙");
            return null;
        }
        if (!adapter.isEnabled()) {
            fail(callback, "蓝牙未开启");
            return null;
        }
        return adapter;
    }

    /**
     * 该地址已连接的 socket；没有连接时先回调失败，再返回 null
     */
    private BluetoothSocket connected(String address, JSCallback callback) {
        BluetoothSocket socket = sockets.get(address);
        // A stored socket that reports itself not connected is treated like a missing one,
        // although it is left in the map.
        if (socket == null || !socket.isConnected()) {
            fail(callback, "未连接");
            return null;
        }
        return socket;
    }

    /**
     * Shared by the bonded list and the scan receiver, so both report a device under the same name
     * and address keys.
     */
    private static JSONObject describe(BluetoothDevice device) {
        JSONObject json = new JSONObject();
        json.put("name", device.getName());
        json.put("address", device.getAddress());
        return json;
    }

    private static void succeed(JSCallback callback, String address) {
        JSONObject json = new JSONObject();
        json.put("status", true);
        json.put("address", address);
        callback.invokeAndKeepAlive(json.toString());
    }

    private static void fail(JSCallback callback, String message) {
        JSONObject json = new JSONObject();
        json.put("status", false);
        json.put("message", message);
        // Each failure is also logged at debug level with the same JSON the page receives.
        Log.d(TAG, json.toString());
        callback.invokeAndKeepAlive(json.toString());
    }

    /**
     * Null-tolerant close whose IOException is only logged, so cleanup paths do not throw.
     */
    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }
}
