/*
 * Speaks text from JavaScript with Android TextToSpeech, using one static engine shared by all
 * module instances. init must be called first to create the engine, which sets the China locale
 * once it is ready. speak then installs a listener that reports "done" or "error" to the latest
 * JavaScript callback.
 */
package utils;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.vallaria.wx.App;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Locale;

/**
 * 描述：TTS
 */
@WeexModule(lazyLoad = false, name = "ttsPlugin")
public class TtsPlugin extends WXModule {

    private static TextToSpeech tts;

    public static void init(){
        // Creates the engine only once; later calls keep the existing one.
        if(tts == null){
            tts = new TextToSpeech(App.getWXApplication(),
                    new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {
                            // The engine can be used only after this callback. If setLanguage
                            // reports neither available nor country available, a toast is shown,
                            // but the engine is kept.
                            if (status == TextToSpeech.SUCCESS) {
                                int result = tts.setLanguage(Locale.CHINA);
                                if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                                        && result != TextToSpeech.LANG_AVAILABLE) {
                                    Toast.makeText(App.getWXApplication(),
                                            "TTS不支持", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        }

    }

    @JSMethod
    public void speak(String text,final JSCallback callback){
        // Each call replaces the listener, so only the latest callback hears progress, even for
        // speech started earlier.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId){
            }
            @Override
            public void onDone(String utteranceId){
                callback.invokeAndKeepAlive("done");
            }
            @Override
            public void onError(String utteranceId){
                callback.invokeAndKeepAlive("error");
            }
        });
        HashMap<String, String> map = new HashMap<String, String>();
        // The progress listener is called only when an utterance ID is given; every call uses the
        // same ID.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                "UniqueID");
        // QUEUE_FLUSH drops any speech still pending.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }
}
