/*
 * Static helpers that read the app's version name and the device serial, each returning a fallback
 * value instead of throwing.
 */
package cn.galritra.h5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Util {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty string rather than an exception.
            return "";
        }
    }

    /**
     * The device serial; Build.SERIAL where the app may not read Build.getSerial().
     */
    public static String getSerial() {
        try {
            // From API 26 (O) Build.getSerial() is tried first; the SecurityException it can throw
            // falls back to Build.SERIAL below.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }
}
