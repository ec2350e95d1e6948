/*
 * Plays short bundled sounds from JavaScript through one shared SoundPool, with up to 10 streams
 * on the voice-call audio stream.
 */
package utils;

import android.media.AudioManager;
import android.media.SoundPool;

import cn.ku52.app.R;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

@WeexModule(lazyLoad = false, name = "soundPlugin")
public class SoundPlugin extends WXModule {
    static SoundPool soundPool = new SoundPool(10,
            AudioManager.STREAM_VOICE_CALL, 100);

    /**
     * Must run before play; it loads three raw clips but discards the sample IDs that load
     * returns.
     */
    public static void init(){
        soundPool.load(App.getWXApplication(), R.raw.gu, 1);
        soundPool.load(App.getWXApplication(), R.raw.dingdong, 1);
        soundPool.load(App.getWXApplication(), R.raw.di, 1);
    }

    @JSMethod
    public void play(int soundId){
        // Full volume on both sides, priority 1, no loop, normal rate; play takes the sample ID
        // that SoundPool.load returned.
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }
}
