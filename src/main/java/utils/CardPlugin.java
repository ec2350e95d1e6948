package utils;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * The card reader on a serial port. SerialPortUtils hands each card to the callback it held when
 * the port opened and to GlobalWebViewActivity.setCardValue.
 */
@WeexModule(name = "cardPlugin", lazyLoad = false)
public class CardPlugin extends WXModule {
    /**
     * Static, so one port is shared by all module instances. Once a read has opened it, later
     * ports are ignored.
     */
    static SerialPortUtils sp;
    static JSCallback jsCallback;

    @JSMethod
    public void read(JSCallback callback, String port) {
        // Later reads only replace the callback: the reader keeps the forwarder below, which
        // passes each card to the latest one.
        jsCallback = callback;
        if (sp == null || !sp.serialPortStatus) {
            sp = new SerialPortUtils();
            sp.jsCallback = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    jsCallback.invoke(data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    jsCallback.invokeAndKeepAlive(data);
                }
            };
            // The card reader's default speed, 9600 baud.
            sp.openSerialPort(port);
        }
    }
}
