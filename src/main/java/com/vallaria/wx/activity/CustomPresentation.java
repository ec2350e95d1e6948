/*
 * Runs a second WebView on a presentation display and exposes an H5JavaScript bridge to it as
 * "KsPad", built with the owning activity. onStart publishes the instance through the static
 * getInstance and onStop clears it, so callers get null while no presentation is started.
 */
package com.vallaria.wx.activity;

import android.app.Activity;
import android.app.Presentation;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

/**
 * 副屏（顾客屏）：自己的 WebView，页面通过自己的 KsPad 调用插件
 */
public class CustomPresentation extends Presentation {

    // 正在显示的副屏，没有时为 null
    private static CustomPresentation instance;

    private Activity activity;
    private WebView webView;
    private H5JavaScript h5JavaScript;

    public CustomPresentation(Activity outerContext, Display display) {
        super(outerContext, display);
        // The activity is kept for the bridge, while the WebView below uses the presentation's own
        // context so that it renders on the second display.
        activity = outerContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(getContext());
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        h5JavaScript = new H5JavaScript(activity, webView);
        webView.addJavascriptInterface(h5JavaScript, "KsPad");
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    protected void onStop() {
        // Clears the slot only if it still points here, so a newer presentation that started in
        // the meantime stays published.
        if (instance == this) {
            instance = null;
        }
        super.onStop();
    }

    public static CustomPresentation getInstance() {
        return instance;
    }

    public WebView getWebView() {
        return webView;
    }

    public H5JavaScript getH5JavaScript() {
        return h5JavaScript;
    }
}
