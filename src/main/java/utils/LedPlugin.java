package utils;

import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

/*
*
* led灯控制插件
*
* */
@WeexModule(name = "ledPlugin", lazyLoad = false)
public class LedPlugin extends WXModule {
    /*
    * color 颜色 r,g,b
    * mode 为1时点亮，否则熄灭
    *
    * */
    @JSMethod
    public void control(String color, int mode) {
        // Any mode other than 1 turns the light off.
        String modeStr;
        if (mode == 1) {
            modeStr = "up";
        } else {
            modeStr = "down";
        }
        // color must be exactly "r", "g" or "b"; any other value sends nothing. For example,
        // ("g", 1) sends action "android.intent.action.led_g_up".
        if (color.equals("r")) {
            send("led_r_" + modeStr);
        }
        if (color.equals("g")) {
            send("led_g_" + modeStr);
        }
        if (color.equals("b")) {
            send("led_b_" + modeStr);
        }
    }

    /**
     * 发送广播
     *
     * @param option 灯的控制指令
     */

    public void send(String option) {
        Intent intent = new Intent("cn.ku52.led");
        // The explicit component routes the broadcast to that receiver, and the action carries the
        // command.
        ComponentName cn = new ComponentName("cn.ku52.led", "cn.ku52.led.GPIOCTRLReceiver");
        intent.setComponent(cn);
        intent.setAction("android.intent.action." + option);
        App.getWXApplication().sendBroadcast(intent);
    }
}
