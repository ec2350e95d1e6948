/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicBroadCastReceiver extends BroadcastReceiver {
    private final String TAG = "MusicBroadCastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
