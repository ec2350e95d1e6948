package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex engine's callback into page script (the engine is not rebuilt here).
 * invoke answers once; invokeAndKeepAlive may answer again.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
