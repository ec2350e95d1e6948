/*
 * Adapts the Weex JSCallback interface so plugins can report to a page: each instance pairs a
 * bridge with a JS function name and forwards data to that bridge's callJs.
 */
package com.vallaria.wx.activity;

import com.taobao.weex.bridge.JSCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJSCallback implements JSCallback {

    private H5JavaScript h5JavaScript;
    private String method;

    public MyJSCallback(H5JavaScript h5JavaScript, String method) {
        this.h5JavaScript = h5JavaScript;
        this.method = method;
    }

    @Override
    public void invoke(Object data) {
        if (data instanceof JSONObject) {
            h5JavaScript.callJs(method, (JSONObject) data);
        } else {
            // Other data is wrapped under "res", so the string "FAIL" becomes {"res":"FAIL"}.
            JSONObject json = new JSONObject();
            try {
                json.put("res", data);
                h5JavaScript.callJs(method, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        // This behaves exactly like invoke, with no distinction between one-shot and repeated
        // calls.
        this.invoke(data);
    }
}
