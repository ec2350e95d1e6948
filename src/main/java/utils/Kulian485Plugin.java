package utils;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

@WeexModule(name = "kulian485Plugin", lazyLoad = false)

public class Kulian485Plugin extends WXModule {
    /**
     * Static, so one port is shared by all module instances. Once an init has opened it, later
     * paths are ignored.
     */
    static KuLian485 sp;
    @JSMethod
    public void init(String path, JSCallback jsCallback) {
        if (sp == null || !sp.serialPortStatus) {
            sp = new KuLian485();
            sp.openSerialPort(path, 115200);
        }

        // Later init calls only replace the callback.
        sp.jsCallback = jsCallback;

    }

    @JSMethod
    public void send(String data) {
        // init must run first, because sp is null until then.
        sp.sendSerialPort(data);
    }
}
