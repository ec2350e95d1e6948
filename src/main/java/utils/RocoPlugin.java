/*
 * Exposes device controls from RocoCustomApi to Weex JavaScript as rocoPlugin: reboot, scheduled
 * power on and off, status and navigation bar visibility, and GPIO state, each passed straight
 * through.
 */
package utils;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.milelin.custom.RocoCustomApi;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

@WeexModule(lazyLoad = true, name = "rocoPlugin")
public class RocoPlugin extends WXModule  {
    /**
     * Built when the module instance is created, from App.mainActivity as it is at that moment.
     */
    RocoCustomApi rca = new RocoCustomApi(App.mainActivity);
    public RocoPlugin() {

    }
    @JSMethod
    public void reboot(){
        rca.Reboot();
    }

    @JSMethod
    public void setPowerOnTime(int hour,int minute,String repeat,boolean enable){
        // repeat holds one digit per day, e.g. "1100000" gives days {1,1,0,0,0,0,0}. A shorter
        // string leaves later days 0, characters past the seventh are ignored, and a non-digit
        // throws NumberFormatException.
        int[] days = new int[7];
        if(repeat.length()>0){
            for(int i = 0;i<repeat.length()&&i<7;i++){
                days[i] =  Integer.valueOf(repeat.substring(i,i+1));
            }
        }
        rca.SetPowerOnTime(hour,minute,days,enable,App.getWXApplication());
    }

    @JSMethod
    public void setPowerOffTime(int hour,int minute,String repeat,boolean enable){
        // Same day parsing as setPowerOnTime.
        int[] days = new int[7];
        if(repeat.length()>0){
            for(int i = 0;i<repeat.length()&&i<7;i++){
                days[i] =  Integer.valueOf(repeat.substring(i,i+1));
            }
        }
        rca.SetPowerOffTime(hour,minute,days,enable,App.getWXApplication());
    }

    @JSMethod
    public void setStatusBar(boolean visible){
        rca.SetStatusBar(visible);
    }
    @JSMethod
    public void setNavigationBar(boolean visible){
        rca.SetNavigationBar(visible);
    }
    @JSMethod
    public void setGPIOState(String gpio,String state){
        rca.SetGPIOState(gpio,state);
    }


}
