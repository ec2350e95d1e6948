/*
 * Application subclass that, at startup, stores itself in an instance field and a static field,
 * initializes the TtsPlugin and SoundPlugin classes, and sends one empty print job.
 */
package com.vallaria.wx;

import android.app.Application;

import com.vallaria.wx.activity.MainActivity;
import com.eros.framework.BMWXApplication;

import utils.SoundPlugin;
import utils.TtsPlugin;
import utils.YfacePrintPlugin;

public class App extends BMWXApplication {

    public Application mInstance;
    public static Application instance;
    public static MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        instance = this;
        TtsPlugin.init();
        SoundPlugin.init();
        // 初始化打印机
        new Thread(new Runnable() {
            // Runs on its own thread so onCreate returns without waiting for the printer call.
            public void run() {
                new YfacePrintPlugin().print("");
            }
        }).start();
    }

}
