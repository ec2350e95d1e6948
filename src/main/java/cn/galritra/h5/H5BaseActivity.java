package cn.galritra.h5;

import android.app.Activity;
import android.webkit.WebView;

/**
 * An Activity that shows one page in a WebView, with the subclass's JavaScript object exposed to
 * the page under the subclass's name.
 */
public abstract class H5BaseActivity extends Activity {

    protected WebView webView;

    protected void initWebView(String url) {
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        H5BaseJavaScript javaScript = getJavaScriptObject();
        javaScript.setUrl(url);
        webView.addJavascriptInterface(javaScript, getJavaScriptObjectName());
        webView.loadUrl(url);
    }

    protected abstract String getJavaScriptObjectName();

    protected abstract H5BaseJavaScript getJavaScriptObject();
}
