/*
 * Weex module that opens native screens from App.mainActivity: goDemo starts DemoActivity, and
 * goH5 starts H5Activity with the url as its "url" extra.
 */
package utils;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.vallaria.wx.activity.DemoActivity;
import com.vallaria.wx.activity.H5Activity;
import com.eros.framework.BMWXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

@WeexModule(name = "nativePlugin", lazyLoad = false)
public class NativePlugin extends WXModule {
    public static final String TAG = "NativePlugin";

    @JSMethod
    public void goDemo() {
        Intent intent = new Intent(App.mainActivity, DemoActivity.class);
        App.mainActivity.startActivity(intent);
    }


    @JSMethod
    public void goH5(String url) {
        if(url.startsWith("bmlocal://")){
           url= "file://"+BMWXEnvironment.loadBmLocal(App.instance, Uri.parse(url));
        }
        Intent intent = new Intent(App.mainActivity, H5Activity.class);
        intent.putExtra("url", url);
        App.mainActivity.startActivity(intent);
    }

}
