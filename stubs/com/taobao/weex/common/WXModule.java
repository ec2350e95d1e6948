package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the Weex engine's module base class (the engine is not rebuilt here): the engine
 * sets mWXSDKInstance on each module it creates for a page.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
