/*
 * Exposes native functions to pages shown in a WebView through @JavascriptInterface methods (page
 * URL, app version, device serial, closing the activity or the whole app), and lets native code
 * call a global JavaScript function on the page. The URL is stored by setUrl for getUrl to return.
 * callJs posts its work to the WebView and evaluates window.method(json) there.
 */
package cn.galritra.h5;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;

/**
 * H5 java script
 */
public class H5BaseJavaScript {

    private Activity activity;
    private WebView webView;

    /**
     * Stays null until setUrl is called, so getUrl returns null before that.
     */
    private String url;

    public H5BaseJavaScript(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @JavascriptInterface
    public String getUrl() {
        return url;
    }

    @JavascriptInterface
    public String version() {
        return Util.getAppVersionName(activity);
    }

    /**
     * 退出应用 支持5.0以上
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @JavascriptInterface
    public void exit() {
        try {
            ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> recentTasks = am.getAppTasks();
            // Finishes and removes each of this app's tasks, then finishes the current activity;
            // any Exception is printed and ignored.
            for (ActivityManager.AppTask task : recentTasks) {
                task.finishAndRemoveTask();
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the cleanup whether or not it threw an Exception, so the process ends
        // here.
        System.exit(0);
    }

    /**
     * 关闭当前页面 activity Finish
     */
    @JavascriptInterface
    public void finish() {
        activity.finish();
    }

    /**
     * 获取设备序列号
     *
     * @return 序列号
     */
    @JavascriptInterface
    public String getSerial() {
        return Util.getSerial();
    }

    /**
     * 当H5要进行回调的时候调用此方法
     *
     * @param method 回调的JS方法名
     * @param json   回调参数包装成jsonObject
     *               例如 method = onPay  json 的格式为 {"payType":"支付宝"}
     *               调用native的代码为:
     *               h5js.callJs("onPay",json);
     *               调用JS的代码为:
     *               window.onPay(jsonObject)
     */
    public void callJs(final String method, final JSONObject json) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        // Posted to the WebView so that evaluateJavascript runs on the WebView's thread even when
        // callJs is called from another thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                String params;
                if (json == null) {
                    // A null json becomes an empty object, so callJs("onPay", null) runs
                    // window.onPay({}).
                    params = "{}";
                } else {
                    params = json.toString();
                }
                String call = String.format("window.%s(%s)", method, params);
                // The value the script returns is ignored.
                webView.evaluateJavascript(call, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

}
