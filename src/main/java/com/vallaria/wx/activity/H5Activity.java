/*
 * Activity that opens the page named by the "url" intent extra and gives its base class an
 * H5JavaScript bridge and the name KsPad for it.
 */
package com.vallaria.wx.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import cn.galritra.h5.H5BaseActivity;

public class H5Activity extends H5BaseActivity {
    private static final String TAG = "H5Activity";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a url the activity closes at once instead of loading nothing.
        if (url == null) {
            Log.e(TAG, "url is null");
            finish();
            return;
        }
        initWebView(url);
    }

    @Override
    protected String getJavaScriptObjectName() {
        return "KsPad";
    }

    @Override
    protected H5JavaScript getJavaScriptObject() {
        return new H5JavaScript(this, webView);
    }
}
