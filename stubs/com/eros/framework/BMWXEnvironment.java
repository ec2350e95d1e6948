package com.eros.framework;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the Eros framework's environment (the framework is not rebuilt here): pages named
 * bmlocal://dir/page.html live in the app's local storage.
 */
public class BMWXEnvironment {
    public static String loadBmLocal(Context context, Uri uri) {
        return new File(context.getFilesDir(), uri.getHost() + uri.getPath()).getAbsolutePath();
    }
}
