/*
 * Turns a Wi-Fi hotspot on or off for script calls by reaching hidden Android APIs through
 * reflection. Each call first looks up the older WifiManager.setWifiApEnabled(WifiConfiguration,
 * boolean). When that method exists, the hotspot is switched through it. Otherwise a
 * SoftApConfiguration is built and saved, and Wi-Fi tethering is started or stopped through the
 * system's tethering service. Nothing is returned to the caller: results and exceptions only go to
 * the log.
 */
package utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.vallaria.wx.App;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/**
 * WPA2 热点，通过隐藏接口（需要系统签名）：
 * Android 7 及以前 WifiManager.setWifiApEnabled；
 * Android 11 起 WifiManager.setSoftApConfiguration 加 TetheringManager.startTethering/stopTethering。
 */
@WeexModule(lazyLoad = true, name = "wifiPlugin")
public class WifiPlugin extends WXModule {

    private static String TAG = WifiPlugin.class.getSimpleName();
    // TetheringManager.TETHERING_WIFI
    private static final int TETHERING_WIFI = 0;

    @JSMethod
    public void createWifiHotspot(String ssid, String password) {
        WifiManager wifiManager = (WifiManager) App.getWXApplication().getSystemService(Context.WIFI_SERVICE);
        try {
            // A non-null method selects the older path, and the call ends there. Without it,
            // control falls through to the SoftApConfiguration path below.
            Method setWifiApEnabled = setWifiApEnabled();
            if (setWifiApEnabled != null) {
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = ssid;
                config.preSharedKey = password;
                // WifiConfiguration.KeyMgmt.WPA2_PSK 是隐藏常量
                config.allowedKeyManagement.set(4);
                // 热点和 Wi-Fi 不能同时开
                wifiManager.setWifiEnabled(false);
                // invoke returns the hidden method's result boxed, and it is only logged. A
                // failure inside the method arrives as InvocationTargetException and is caught
                // below.
                Log.d(TAG, "setWifiApEnabled: " + setWifiApEnabled.invoke(wifiManager, config, true));
                return;
            }
            // On a system with neither API this lookup throws ClassNotFoundException, which the
            // catch logs, so the call then does nothing.
            Class<?> builderClass = Class.forName("android.net.wifi.SoftApConfiguration$Builder");
            Object builder = builderClass.getConstructor().newInstance();
            builderClass.getMethod("setSsid", String.class).invoke(builder, ssid);
            // SoftApConfiguration.SECURITY_TYPE_WPA2_PSK
            builderClass.getMethod("setPassphrase", String.class, int.class).invoke(builder, password, 1);
            Object config = builderClass.getMethod("build").invoke(builder);
            // getMethod needs the exact parameter type, so the class of the object just built is
            // passed.
            Object saved = WifiManager.class.getMethod("setSoftApConfiguration", config.getClass()).invoke(wifiManager, config);
            Log.d(TAG, "setSoftApConfiguration: " + saved);
            // 开启 Wi-Fi 共享，热点用上面存的配置；结果只记日志
            Class<?> callbackClass = Class.forName("android.net.TetheringManager$StartTetheringCallback");
            // A dynamic proxy implements the callback type named above. It logs each callback's
            // name and its first argument, if any.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // equals, hashCode and toString are answered by the handler itself, so
                            // comparing or printing the callback does not come back through this
                            // logging branch.
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(this, args);
                            }
                            Log.d(TAG, method.getName() + (args == null ? "" : " " + args[0]));
                            return null;
                        }
                    });
            // A missing service gives null here, and the next line then throws
            // NullPointerException, which the catch logs.
            Object tethering = App.getWXApplication().getSystemService("tethering");
            tethering.getClass().getMethod("startTethering", int.class, Executor.class, callbackClass)
                    .invoke(tethering, TETHERING_WIFI, App.getWXApplication().getMainExecutor(), callback);
        } catch (Exception e) {
            Log.e(TAG, "createWifiHotspot", e);
        }
    }

    @JSMethod
    public void closeWifiHotspot() {
        try {
            // Takes the same choice of path as createWifiHotspot.
            Method setWifiApEnabled = setWifiApEnabled();
            if (setWifiApEnabled != null) {
                // The older path passes no configuration and false, which switches the hotspot
                // off.
                setWifiApEnabled.invoke(App.getWXApplication().getSystemService(Context.WIFI_SERVICE), null, false);
                return;
            }
            Object tethering = App.getWXApplication().getSystemService("tethering");
            tethering.getClass().getMethod("stopTethering", int.class).invoke(tethering, TETHERING_WIFI);
        } catch (Exception e) {
            Log.e(TAG, "closeWifiHotspot", e);
        }
    }

    /**
     * 旧系统的 setWifiApEnabled(WifiConfiguration, boolean)，没有时为 null
     */
    private static Method setWifiApEnabled() {
        try {
            return WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
