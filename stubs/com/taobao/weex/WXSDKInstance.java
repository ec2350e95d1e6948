package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex engine's page instance (the engine is not rebuilt here): it only carries
 * the Context the page runs in.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
