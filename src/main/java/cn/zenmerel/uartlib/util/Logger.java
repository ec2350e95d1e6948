/*
 * Static logging helpers under one tag. Each call checks WCHUARTManager.isDebugMode() again, so
 * switching debug on or off takes effect on the next message.
 */
package cn.zenmerel.uartlib.util;

import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * The library's log. It writes only while WCHUARTManager.setDebug(true) is on.
 */
public class Logger {
    private static final String TAG = "WCHUARTManager";

    public static void log(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Alias of debug that writes at debug level.
     */
    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void warn(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.w(TAG, msg);
        }
    }
}
