/*
 * Sends content to be printed by broadcasting an explicit intent to a PrintReceiver component in a
 * separate app package, with the text in the "content" extra; no result comes back.
 */
package utils;

import android.content.ComponentName;
import android.content.Intent;

import com.vallaria.wx.App;

public class YfacePrintPlugin   {
    public void print(String content){
        Intent intent = new Intent(
                "com.lvrenyang.sample6");
        intent.setComponent(new ComponentName("com.lvrenyang.sample6",
                "com.lvrenyang.sample6.PrintReceiver"));
        intent.setAction("android.intent.action.print_kushu");
        intent.putExtra("content",content);
        App.getWXApplication().sendBroadcast(intent);
    }
}
