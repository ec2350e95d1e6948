/*
 * Wraps device-control requests (status and navigation bar visibility, reboot, GPIO writes and
 * scheduled power on and off) as implicit broadcasts sent through an Android Context, for whatever
 * receiver handles these action strings. Each method builds an Intent with one fixed action and,
 * where needed, extras, then sends it; nothing is returned and no reply is awaited. The context
 * captured at construction serves every send except the two power-time methods, which use the
 * context passed to them. getDaysTotal separately packs a per-day selection array into a bitmask.
 */
package com.milelin.custom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

public class RocoCustomApi {
    private Context mContext;
    private ContentResolver cr;
    private String TAG = "RocoCustomApi";

    //订制化广播
    private static final String ACTION_SHOWSTATUSBAR = "com.milelin.showStatusBar"; //显示状态栏
    private static final String ACTION_HIDESTATUSBAR = "com.milelin.hideStatusBar"; //隐藏状态栏
    private static final String ACTION_SHOWNAVIGATIONBAR = "com.milelin.showNavigationBar"; //显示导航栏
    private static final String ACTION_HIDENAVIGATIONBAR = "com.milelin.hideNavigationBar"; //隐藏导航栏
    private static final String ACTION_REBOOT = "com.action.reboot";//重启
    private static final String ACTION_GPIO_CONTROL = "com.gpio_control";//GPIO控制
    private static final String ACTION_POWERON = "com.milelin.setPowerOn";//定时开机
    private static final String ACTION_POWEROFF = "com.milelin.setPowerOff";//定时关机

    /**
     * A null context fails here with a NullPointerException, since getContentResolver is called at
     * once.
     */
    public RocoCustomApi(Context context) {
        mContext = context;
        cr = mContext.getContentResolver();
    }

    /**
     * 广播方法，重启
     */
    public void Reboot() {
        sendBroadcast(mContext, ACTION_REBOOT);
    }

    /**
     * 广播方法，设置状态栏
     *
     * @param enable 状态栏控制 true：show false：hide
     */
    public void SetStatusBar(boolean enable) {
        // true picks the show action and false the hide action; each call sends exactly one
        // broadcast with no extras.
        if (enable) {
            Intent mShowIntent = new Intent();
            mShowIntent.setAction(ACTION_SHOWSTATUSBAR);
            mContext.sendBroadcast(mShowIntent);
        } else {
            Intent mHideIntent = new Intent();
            mHideIntent.setAction(ACTION_HIDESTATUSBAR);
            mContext.sendBroadcast(mHideIntent);
        }
    }

    /**
     * 广播方法，设置导航栏
     *
     * @param enable 导航栏控制 true：show false：hide
     */
    public void SetNavigationBar(boolean enable) {
        // Same show and hide choice as the status bar method, with the navigation-bar actions.
        if (enable) {
            Intent mShowIntent = new Intent();
            mShowIntent.setAction(ACTION_SHOWNAVIGATIONBAR);
            mContext.sendBroadcast(mShowIntent);
        } else {
            Intent mHideIntent = new Intent();
            mHideIntent.setAction(ACTION_HIDENAVIGATIONBAR);
            mContext.sendBroadcast(mHideIntent);
        }
    }

    /**
     * GPIO口控制
     *
     * @param gpio      管脚编号
     * @param gpioState 状态信息
     */
    public void SetGPIOState(String gpio, String gpioState) {
        // Both values travel as String extras under the keys iot_gpio and iot_gpioState with no
        // format check, so the receiver alone decides what pin and state strings mean.
        Intent mmGPIO = new Intent(ACTION_GPIO_CONTROL);
        mmGPIO.putExtra("iot_gpio", gpio);
        mmGPIO.putExtra("iot_gpioState", gpioState);
        mContext.sendBroadcast(mmGPIO);
    }
    //发送设置时间广播

    /**
     * 自定义开机时间
     *
     * @param hours   一天中的第几个小时
     * @param minutes 第几分钟
     * @param repeat  一星期中工作的天数
     * @param enable  true 或 false，表示设置是否有效
     */

    public void SetPowerOnTime(int hours, int minutes, int[] repeat, boolean enable, Context mContext) {
        // Sends through the context argument, which shadows the field, so a caller may pass a
        // different context from the constructor's; repeat goes as a raw int array extra, not
        // packed through getDaysTotal.
        Intent mmPowerOn = new Intent(ACTION_POWERON);
        mmPowerOn.putExtra("hours", hours);
        mmPowerOn.putExtra("minutes", minutes);
        mmPowerOn.putExtra("enable", enable);
        mmPowerOn.putExtra("repeat", repeat);
        mContext.sendBroadcast(mmPowerOn);

    }

    /**
     * 自定义关机时间
     *
     * @param hours   一天中的第几个小时
     * @param minutes 第几分钟
     * @param repeat  一星期中工作的天数
     * @param enable  true 或 false，表示设置是否有效
     */

    public void SetPowerOffTime(int hours, int minutes, int[] repeat, boolean enable, Context mContext) {
        // Same extras and keys as the power-on request; only the action differs.
        Intent mmPowerOff = new Intent(ACTION_POWEROFF);
        mmPowerOff.putExtra("hours", hours);
        mmPowerOff.putExtra("minutes", minutes);
        mmPowerOff.putExtra("enable", enable);
        mmPowerOff.putExtra("repeat", repeat);
        mContext.sendBroadcast(mmPowerOff);
    }

    // 将各天的选择（1 表示选中）转换为按位组合的值
    public int getDaysTotal(int[] mdays) {
        // Index i maps to bit i, and only a value of exactly 1 sets it. Example: {1,0,1,1} gives
        // 1|4|8 = 13. An empty array returns 0; a null array throws.
        int mlen = mdays.length;
        int daysTotal = 0;
        for (int i = 0; i < mlen; i++) {
            if (mdays[i] == 1) {
                // Java masks the shift distance to five bits, so index 31 sets the sign bit and
                // entries past 32 wrap onto the low bits.
                daysTotal |= (1 << i);
            } else {
                // With 32 or fewer entries bit i is still 0 here, so this leaves the value
                // unchanged.
                daysTotal &= ~(1 << i);
            }
        }
        return daysTotal;
    }


    //发送广播
    public void sendBroadcast(Context context, String action) {
        // Action-only broadcast with no extras or target package, used by Reboot.
        Intent mIntent = new Intent();
        mIntent.setAction(action);
        context.sendBroadcast(mIntent);
    }

}
