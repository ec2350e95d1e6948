/*
 * Weex module for power control and CPU details. Each power action has two routes. power, reboot2
 * and shutdown2 send board broadcasts, while reboot and shutdown use the platform's PowerManager
 * and shutdown activity, which need system-signed permissions. cpuInfo parses /proc/cpuinfo, fills
 * any gaps from Runtime, Build and Util.getSerial, and replies once with JSON.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import cn.galritra.h5.Util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.milelin.custom.RocoCustomApi;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.vallaria.wx.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 系统：定时开关机、重启、关机（系统接口和主板广播两种方式）、CPU 信息
 */
@WeexModule(lazyLoad = true, name = "systemPlugin")
public class SystemPlugin extends WXModule {

    private static String TAG = SystemPlugin.class.getSimpleName();
    // 主板的关机广播，与 RocoCustomApi 的重启广播 "com.action.reboot" 同一组
    private static final String ACTION_SHUTDOWN = "com.action.shutdown";

    /**
     * Built with the application context when each module instance is constructed, so
     * App.getWXApplication() must already be available by then.
     */
    RocoCustomApi rca = new RocoCustomApi(App.getWXApplication());

    /**
     * 定时关机和开机，时间为 年、月、日、时、分
     */
    @JSMethod
    public void power(int offYear, int offMonth, int offDay, int offHour, int offMinute,
                      int onYear, int onMonth, int onDay, int onHour, int onMinute) {
        // Both times travel as five-int arrays in year, month, day, hour, minute order; for
        // example, off at 22:30 puts 22 and 30 in slots 3 and 4. enable is always sent as true.
        Intent intent = new Intent("android.intent.action.setpoweronoff");
        intent.putExtra("timeoff", new int[]{offYear, offMonth, offDay, offHour, offMinute});
        intent.putExtra("timeon", new int[]{onYear, onMonth, onDay, onHour, onMinute});
        intent.putExtra("enable", true);
        App.getWXApplication().sendBroadcast(intent);
    }

    /**
     * 系统重启，需要 REBOOT 权限（系统签名）
     */
    @JSMethod
    public void reboot() {
        PowerManager pm = (PowerManager) App.getWXApplication().getSystemService(Context.POWER_SERVICE);
        // A null reason asks for a normal reboot with no special boot mode.
        pm.reboot(null);
    }

    /**
     * 主板广播重启
     */
    @JSMethod
    public void reboot2() {
        rca.Reboot();
    }

    /**
     * 系统关机：请求系统的关机界面，不确认，需要 SHUTDOWN 权限（系统签名）
     */
    @JSMethod
    public void shutdown() {
        // Intent.ACTION_REQUEST_SHUTDOWN 和 Intent.EXTRA_KEY_CONFIRM 是隐藏常量
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        // NEW_TASK is required because startActivity is called on the application context rather
        // than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getWXApplication().startActivity(intent);
    }

    /**
     * 主板广播关机
     */
    @JSMethod
    public void shutdown2() {
        rca.sendBroadcast(App.getWXApplication(), ACTION_SHUTDOWN);
    }

    /**
     * CPU 型号、核数、ABI 和序列号
     */
    @JSMethod
    public void cpuInfo(JSCallback callback) {
        String hardware = null;
        String modelName = null;
        String serial = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    // Lines without a colon, such as the blank lines between processor blocks, are
                    // skipped.
                    continue;
                }
                String key = line.substring(0, colon).trim();
                // Key and value are trimmed on both sides, because the file pads keys with
                // whitespace before the colon.
                String value = line.substring(colon + 1).trim();
                if (key.equals("Hardware")) {
                    hardware = value;
                } else if (key.equals("model name") && modelName == null) {
                    // Only the first model name is kept because it repeats for every processor,
                    // whereas Hardware and Serial keep the last value seen.
                    modelName = value;
                } else if (key.equals("Serial")) {
                    serial = value;
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; the fields stay null and the fallbacks below apply.
            Log.e(TAG, "/proc/cpuinfo", e);
        }
        JSONObject json = new JSONObject();
        // Hardware takes precedence over model name; if neither line appeared, model is null.
        json.put("model", hardware != null ? hardware : modelName);
        json.put("cores", Runtime.getRuntime().availableProcessors());
        // The first supported ABI is the device's preferred one.
        json.put("abi", Build.SUPPORTED_ABIS[0]);
        // Falls back to Util.getSerial when /proc/cpuinfo had no Serial line.
        json.put("serial", serial != null ? serial : Util.getSerial());
        callback.invokeAndKeepAlive(json.toString());
    }
}
