/*
 * Weex module whose init opens the USB device only when no opened KuLianVcUsb exists, then sets
 * its jsCallback to the caller's; the path argument is not used.
 */
package utils;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

@WeexModule(name = "kulianVc01Plugin", lazyLoad = false)
public class KulianVc01Plugin extends WXModule {
    static KuLianVc01 sp;
    static KuLianVcUsb usb;
    @JSMethod
    public void init(String path, JSCallback jsCallback) {
        if (usb == null || !usb.opened) {
            usb = new KuLianVcUsb();
            usb.openSerialPort();
        }
        usb.jsCallback = jsCallback;
    }

}
