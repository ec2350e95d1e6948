/*
 * Bridge object whose @JavascriptInterface methods a page's script calls to reach native code:
 * music playback through PlayingMusicServices, plugin classes in utils (card, Bluetooth, printing,
 * speech, system power, Wi-Fi hotspot and others), and a second-screen presentation. Most plugin
 * entry points take a method name, a params string holding a JSON object and the name of a JS
 * callback function. They parse params, switch on the method name, and hand the matching plugin a
 * MyJSCallback that reports results back through callJs. Each plugin is built on its first use and
 * kept in a field, so its state lasts as long as this bridge. Unknown method names do nothing, and
 * in most entries a parse failure or a missing key is only logged, so the callback never fires.
 */
package com.vallaria.wx.activity;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.galritra.h5.H5BaseJavaScript;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import utils.BluetoothPlugin;
import utils.CardPlugin;
import utils.Kulian433Plugin;
import utils.Kulian485Plugin;
import utils.KulianVc01Plugin;
import utils.LedPlugin;
import utils.NativePlugin;
import utils.PlayingMusicServices;
import utils.PrintPlugin;
import utils.RocoPlugin;
import utils.SoundPlugin;
import utils.SystemPlugin;
import utils.TtsPlugin;
import utils.WifiPlugin;
import utils.YfacePrintPlugin;

public class H5JavaScript extends H5BaseJavaScript{

    /**
     * H5Activity builds one bridge per page, passing itself and its webView.
     */
    public H5JavaScript(Activity activity, WebView webView) {
        super(activity, webView);
    }

    @JavascriptInterface
    public void add(String mp3Url) {
        PlayingMusicServices.addMusic(mp3Url);
    }

    @JavascriptInterface
    public void clear() {
        PlayingMusicServices.clearMusic();
    }

    @JavascriptInterface
    public void play(int index) {
        PlayingMusicServices.start(index);
    }

    @JavascriptInterface
    public void clearCache() {
        PlayingMusicServices.clearMusicCache();
    }

    @JavascriptInterface
    public void setLoopAll(int loopAll) {
        PlayingMusicServices.setLoopingAll(loopAll == 1);
    }

    @JavascriptInterface
    public void pause() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_PAUSE);
    }

    @JavascriptInterface
    public void next() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_NEXT);
    }

    @JavascriptInterface
    public void previous() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_PREVIOUS);
    }

    @JavascriptInterface
    public void stop() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_STOP);
    }

    @JavascriptInterface
    public String currentInfo() {
        Map<String, Integer> map = new HashMap<>();
        map.put("isPlaying", PlayingMusicServices.isPlaying() ? 1 : 0);
        map.put("currentIndex", PlayingMusicServices.currentIndex());
        map.put("currentPosition", PlayingMusicServices.currentPosition());
        map.put("duration", PlayingMusicServices.duration());
        return JSONObject.toJSONString(map);
    }

    @JavascriptInterface
    public void hello(String params, String callback) throws JSONException {
        System.out.println("params:" + params);
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("id", "1");
        json.put("name", "jack");
        callJs(callback, json);
    }


    /**
     * Created on the first card call and reused by later ones; the plugin fields below follow the
     * same lazy pattern.
     */
    CardPlugin cardPlugin;

    @JavascriptInterface
    public void card(String method, String params, final String callback) {
        if (cardPlugin == null) {
            cardPlugin = new CardPlugin();
        }
        try {
            // params must be JSON object text. Malformed text or a missing key throws
            // JSONException, which here is only logged, so the callback is never called.
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            // A null method name throws NullPointerException from this switch, which the
            // JSONException handler does not catch.
            switch (method) {
                case "read":
                    cardPlugin.read(new MyJSCallback(this, callback), paramsJson.getString("port"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private BluetoothPlugin bluetoothPlugin;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @JavascriptInterface
    public void bluetooth(String method, String params, final String callback) {
        if (bluetoothPlugin == null) {
            bluetoothPlugin = new BluetoothPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "isConnected":
                    bluetoothPlugin.isConnected(paramsJson.getString("address"), new MyJSCallback(this, callback));
                    break;
                case "connect":
                    bluetoothPlugin.connect(paramsJson.getString("address"), new MyJSCallback(this, callback));
                    break;
                case "send":
                    bluetoothPlugin.send(paramsJson.getString("address"), paramsJson.getString("val"), new MyJSCallback(this, callback));
                    break;
                case "bond":
                    bluetoothPlugin.bond(paramsJson.getString("address"), new MyJSCallback(this, callback));
                    break;
                case "unbond":
                    bluetoothPlugin.unbond(paramsJson.getString("address"));
                    break;
                case "getDevices":
                    bluetoothPlugin.getDevices(new MyJSCallback(this, callback));
                    break;
                case "scanDevice":
                    bluetoothPlugin.scanDevice(new MyJSCallback(this, callback));
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike most entries, a parse failure here answers the page. The payload is a String,
            // not a JSONObject, so MyJSCallback wraps it and the page receives {"res": "<this JSON
            // text>"}, which it must parse again to read status.
            new MyJSCallback(this, callback).invokeAndKeepAlive("{\"status\":false,\"message\":\"参数错误\"}");
        }
    }

    PrintPlugin printPlugin;

    @JavascriptInterface
    public void print(String method, String params, final String callback) {
        if (printPlugin == null) {
            printPlugin = new PrintPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);

            switch (method) {
                case "init":
                    printPlugin.init();
                    break;
                case "connect":
                    printPlugin.connect(paramsJson.getString("address"), new MyJSCallback(this, callback));
                    break;
                case "checkLinkedState":
                    printPlugin.checkLinkedState(new MyJSCallback(this, callback));
                    break;
                case "acceptDataFromPinter":
                    printPlugin.acceptDataFromPinter(paramsJson.getInt("var"), new MyJSCallback(this, callback));
                    break;
                case "disconnetNetPort":
                    printPlugin.disconnetNetPort(new MyJSCallback(this, callback));
                    break;
                case "connectNet":
                    printPlugin.connectNet(paramsJson.getString("address"), paramsJson.getInt("port"), new MyJSCallback(this, callback));
                    break;
                case "disconnect":
                    printPlugin.disconnect(new MyJSCallback(this, callback));
                    break;
                case "print":
                    printPlugin.print(paramsJson.getString("json"), new MyJSCallback(this, callback));
                    break;
                case "findBluetoothDevice":
                    printPlugin.findBluetoothDevice(new MyJSCallback(this, callback));
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // A failure here replies with the bare string FAIL, which MyJSCallback delivers as
            // {"res":"FAIL"}. That is a different shape from the Bluetooth error reply.
            new MyJSCallback(this, callback).invokeAndKeepAlive("FAIL");
        }
    }

    Kulian433Plugin kulian433Plugin;

    @JavascriptInterface
    public void kulian433(String method, String params, final String callback) {
        if (kulian433Plugin == null) {
            kulian433Plugin = new Kulian433Plugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "init":
                    kulian433Plugin.init(paramsJson.getString("port"), new MyJSCallback(this, callback));
                    break;
                case "send":
                    kulian433Plugin.send(paramsJson.getInt("val"));
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Kulian485Plugin kulian485Plugin;

    @JavascriptInterface
    public void kulian485(String method, String params, final String callback) {
        if (kulian485Plugin == null) {
            kulian485Plugin = new Kulian485Plugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "init":
                    kulian485Plugin.init(paramsJson.getString("port"), new MyJSCallback(this, callback));
                    break;
                case "send":
                    kulian485Plugin.send(paramsJson.getString("val"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    TtsPlugin ttsPlugin;

    @JavascriptInterface
    public void tts(String method, String params, final String callback) {
        if (ttsPlugin == null) {
            ttsPlugin = new TtsPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "speak":
                    ttsPlugin.speak(paramsJson.getString("str"), new MyJSCallback(this, callback));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    RocoPlugin rocoPlugin;

    @JavascriptInterface
    public void roco(String method, String params, final String callback) {
        if (rocoPlugin == null) {
            rocoPlugin = new RocoPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "reboot":
                    rocoPlugin.reboot();
                    break;
                case "setPowerOnTime":
                    rocoPlugin.setPowerOnTime(paramsJson.getInt("hours"), paramsJson.getInt("minutes"), paramsJson.getString("weeks"), paramsJson.getBoolean("enable"));
                    break;
                case "setPowerOffTime":
                    rocoPlugin.setPowerOffTime(paramsJson.getInt("hours"), paramsJson.getInt("minutes"), paramsJson.getString("weeks"), paramsJson.getBoolean("enable"));
                    break;
                case "setStatusBar":
                    rocoPlugin.setStatusBar(paramsJson.getBoolean("enable"));
                    break;
                case "setNavigationBar":
                    rocoPlugin.setNavigationBar(paramsJson.getBoolean("enable"));
                    break;
                case "setGPIOState":
                    rocoPlugin.setGPIOState(paramsJson.getString("gpio"), paramsJson.getString("gpioState"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    SystemPlugin systemPlugin;

    @JavascriptInterface
    public void system(String method, String params, final String callback) {
        if (systemPlugin == null) {
            systemPlugin = new SystemPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "power":
                    /*
                    * offYear; offMonth; offDay; offHour; offMinute;
                    * onYear; onMonth; onDay; onHour; onMinute;
                    * */
                    systemPlugin.power(paramsJson.getInt("offYear"), paramsJson.getInt("offMonth"), paramsJson.getInt("offDay"),
                            paramsJson.getInt("offHour"), paramsJson.getInt("offMinute"),paramsJson.getInt("onYear"), paramsJson.getInt("onMonth"),
                            paramsJson.getInt("onDay"), paramsJson.getInt("onHour"),paramsJson.getInt("onMinute"));
                    break;
                case "reboot2":
                    systemPlugin.reboot2();
                    break;
                case "reboot":
                    systemPlugin.reboot();
                    break;
                case "shutdown":
                    systemPlugin.shutdown();
                    break;
                case "shutdown2":
                    systemPlugin.shutdown2();
                    break;
                case "cpuInfo":
                    systemPlugin.cpuInfo(new MyJSCallback(this, callback));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    WifiPlugin wifiPlugin;

    @JavascriptInterface
    public void wifi(String method, String params, final String callback) {
        if (wifiPlugin == null) {
            wifiPlugin = new WifiPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "createWifiHotspot":
                    wifiPlugin.createWifiHotspot(paramsJson.getString("ssid"), paramsJson.getString("password"));
                    break;
                case "closeWifiHotspot":
                    wifiPlugin.closeWifiHotspot();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    LedPlugin ledPlugin;

    @JavascriptInterface
    public void led(String method, String params, final String callback) {
        if (ledPlugin == null) {
            ledPlugin = new LedPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "control":
                    ledPlugin.control(paramsJson.getString("color"), paramsJson.getInt("status"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    NativePlugin nativePlugin;
    @JavascriptInterface
    public void nativeH5(String method, String params, final String callback) {
        if (nativePlugin == null) {
            nativePlugin = new NativePlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "goH5":
                    nativePlugin.goH5(paramsJson.getString("url"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    SoundPlugin soundPlugin;

    @JavascriptInterface
    public void sound(String method, String params, final String callback) {
        if (soundPlugin == null) {
            soundPlugin = new SoundPlugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "play":
                    soundPlugin.play(paramsJson.getInt("soundId"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void presentationUrl(final String url) {
        System.out.println("URL" + url);
        final CustomPresentation customPresentation = CustomPresentation.getInstance();
        if (customPresentation != null) {
            System.out.println("执行到了吗?" + url);
            final WebView webView = customPresentation.getWebView();
            // Bridge methods run on a WebView background thread, while loadUrl must run on the
            // view's own thread, so the load is posted to the view.
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    @JavascriptInterface
    public void presentationCallJs(String method, String json) {
        CustomPresentation customPresentation = CustomPresentation.getInstance();
        if (customPresentation != null) {
            try {
                org.json.JSONObject object = new org.json.JSONObject(json);
                H5JavaScript h5JavaScript = customPresentation.getH5JavaScript();

                h5JavaScript.callJs(method, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    KulianVc01Plugin kulianVc01Plugin;

    @JavascriptInterface
    public void kulianVc(String method, String params, final String callback) {
        if (kulianVc01Plugin == null) {
            kulianVc01Plugin = new KulianVc01Plugin();
        }
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "init":
                    kulianVc01Plugin.init(paramsJson.getString("port"), new MyJSCallback(this, callback));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void yfacePrint(String method, String params, final String callback) {
        // Unlike the other plugins, a new YfacePrintPlugin is built on every call, as App also
        // does at startup, so nothing is kept between prints. "content" is the text passed to
        // print.
        YfacePrintPlugin plugin = new YfacePrintPlugin();
        try {
            org.json.JSONObject paramsJson = new org.json.JSONObject(params);
            switch (method) {
                case "print":
                    plugin.print(paramsJson.getString("content"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
