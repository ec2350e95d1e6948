package com.vallaria.wx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView keeps every page it loads and every script the app evaluates (Robolectric's keeps
 * only the last), with the view that ran it.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<Object[]> evaluated = Collections.synchronizedList(new ArrayList<>());
    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        evaluated.add(new Object[] {realWebView, "loaded: " + url});
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(new Object[] {realWebView, "js: " + script});
        super.evaluateJavascript(script, callback);
    }
}
