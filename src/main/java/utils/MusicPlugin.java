/*
 * Weex module that forwards each JS call to the static methods of PlayingMusicServices: playlist
 * changes act on its lists at once, while play and the transport commands start the service with
 * an intent from a new thread. currentInfo reads the player state synchronously and returns it as
 * JSON.
 */
package utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

@WeexModule(name = "musicPlugin", lazyLoad = false)
public class MusicPlugin extends WXModule {

    @JSMethod
    public void add(String url) {
        PlayingMusicServices.addMusic(url);
    }

    @JSMethod
    public void clear() {
        PlayingMusicServices.clearMusic();
    }

    @JSMethod
    public void play(int index) {
        PlayingMusicServices.start(index);
    }

    @JSMethod
    public void setLoopAll(int val) {
        // Only 1 turns looping on; any other value turns it off.
        PlayingMusicServices.setLoopingAll(val == 1);
    }

    @JSMethod
    public void pause() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_PAUSE);
    }

    @JSMethod
    public void next() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_NEXT);
    }

    @JSMethod
    public void previous() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_PREVIOUS);
    }

    @JSMethod
    public void stop() {
        PlayingMusicServices.command(PlayingMusicServices.MUSIC_STOP);
    }

    @JSMethod
    public void currentInfo(JSCallback jsCallback) {
        // Before the service has created its player, isPlaying is 0 and currentPosition and
        // duration are -1.
        Map<String, Integer> infoMap = new HashMap<>();
        infoMap.put("isPlaying", PlayingMusicServices.isPlaying() ? 1 : 0);
        infoMap.put("currentIndex", PlayingMusicServices.currentIndex());
        infoMap.put("currentPosition", PlayingMusicServices.currentPosition());
        infoMap.put("duration", PlayingMusicServices.duration());
        jsCallback.invokeAndKeepAlive(JSONObject.toJSONString(infoMap));
    }
}
