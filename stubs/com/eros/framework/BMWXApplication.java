package com.eros.framework;

import android.app.Application;

/**
 * Stand-in for the Eros framework's Application (the framework is not rebuilt here): it keeps the
 * running application for getWXApplication().
 */
public class BMWXApplication extends Application {
    private static BMWXApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static BMWXApplication getWXApplication() {
        return application;
    }
}
