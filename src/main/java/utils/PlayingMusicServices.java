/*
 * Plays a playlist of remote audio urls from local cache files. Static state (musics, index,
 * loopingAll and one MediaPlayer) is shared between the static API used by MusicPlugin and the
 * service instance; start and command only send intents, which onStartCommand carries out.
 * addMusic also queues the url for download, and a Handler timer every two seconds starts one
 * download at a time. play starts a track only once its cached file exists, and completion or an
 * error moves on to index + 1.
 */
package utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.vallaria.wx.App;

import down.DownloadWithOkHttp;
import down.Hash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayingMusicServices extends Service {
    private final String TAG = "PlayingMusicServices";
    public static final int MUSIC_PLAY = 1;
    public static final int MUSIC_PAUSE = 2;
    public static final int MUSIC_STOP = 3;
    public static final int MUSIC_NEXT = 4;
    public static final int MUSIC_PREVIOUS = 5;
    /**
     * Created in onCreate and released in onDestroy; static so the static query methods can read
     * it, and null outside that span.
     */
    private static MediaPlayer mediaPlayer;
    private static List<String> musics = new ArrayList<>();
    /**
     * Position in musics of the current track; it can be out of range until play wraps it or gives
     * up.
     */
    private static int index = 0;
    /**
     * When true, moving past the last track wraps to the first; when false, playback stops there.
     */
    private static boolean loopingAll = true;

    //缓存
    public static String getLocalCacheFile(String src) {
        // Same url, same file: the name is Hash.md5 of the url under music/ in the external cache
        // dir; mkdir creates only that last folder.
        File fold = new File(App.mainActivity.getExternalCacheDir() + "/music/");
        if (!fold.exists()) {
            fold.mkdir();
        }
        return App.mainActivity.getExternalCacheDir() + "/music/" + Hash.md5(src) + ".mp3";
    }

    public static void clearMusicCache() {
        deleteDir(new File(App.mainActivity.getExternalCacheDir() + "/music/"));
    }

    /**
     * Deletes depth first and returns false as soon as any child fails, leaving the rest in place;
     * a null dir counts as success and a plain file is just deleted.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0, ii = children.length; i < ii; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir == null ? true : dir.delete();
    }


    /**
     * Urls still to download; taken from the end, so the most recently added url downloads first.
     */
    private static List<String> waitDown = new ArrayList<>();
    static boolean timerIsRunning = false;
    static final Handler handler = new Handler();
    /**
     * While waitDown is non-empty, each pass starts at most one download, only when
     * DownloadWithOkHttp.getCurrentUrl() returns null; on an empty queue it clears timerIsRunning
     * so the next addMusic restarts the chain.
     */
    static final Runnable runnable = new Runnable() {
        public void run() {
            if (waitDown.size() == 0) {
                handler.removeCallbacks(runnable);
                timerIsRunning = false;
            } else {
                // Rescheduled before any work, so a pass that starts nothing still tries again two
                // seconds later.
                handler.postDelayed(this, 2 * 1000);
                if (DownloadWithOkHttp.getCurrentUrl() == null) {
                    int size = waitDown.size();
                    String src = waitDown.get(size - 1);
                    waitDown.remove(size - 1);
                    String target = getLocalCacheFile(src);
                    // An already cached url leaves the queue without a download.
                    if (!new File(target).exists()) {
                        new DownloadWithOkHttp().down(src, target);
                    } else {
                        Log.d("music", "已存在:" + src + " " + target);
                    }
                }
            }
        }
    };


    /**
     * Duplicates are kept: the same url twice gives two playlist entries and two queue entries,
     * the second skipped if its file exists by then.
     */
    public static void addMusic(String src) {
        musics.add(src);
        waitDown.add(src);
        // timerIsRunning keeps a single timer chain; the first call starts it two seconds later.
        if (!timerIsRunning) {
            timerIsRunning = true;
            handler.postDelayed(runnable, 2 * 1000);
        }
    }

    /**
     * Only the playlist is emptied; queued downloads and index are kept.
     */
    public static void clearMusic() {
        musics.clear();
    }

    public static void setLoopingAll(boolean looping) {
        loopingAll = looping;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listeners are set once, when the player is created; both ask for index + 1, which play
        // wraps or refuses per loopingAll.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    start(index + 1);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    start(index + 1);
                    return false;
                }
            });
        }
    }

    /**
     * Playback happens in the service, not on this thread; startIndex is not checked here, play
     * wraps or rejects it.
     */
    public static void start(int startIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(App.instance, PlayingMusicServices.class);
                // MUSIC_PLAY is handled together with the index extra.
                intent.putExtra("type", MUSIC_PLAY);
                intent.putExtra("index", startIndex);
                App.instance.startService(intent);
            }
        }).start();
    }

    /**
     * type is meant to be a MUSIC_ constant; any other value matches no case in onStartCommand and
     * does nothing.
     */
    public static void command(int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(App.instance, PlayingMusicServices.class);
                intent.putExtra("type", type);
                App.instance.startService(intent);
            }
        }).start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 when the extra is missing, which matches no case.
        int type = intent.getIntExtra("type", -1);
        switch (type) {
            case MUSIC_PLAY:
                // 播放
                try {
                    // A "url" extra, which start and command never set, bypasses the playlist and
                    // only sets and prepares that source.
                    String url = intent.getStringExtra("url");
                    if (url != null) {
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepare();
                    } else {
                        index = intent.getIntExtra("index", 0);
                        play();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case MUSIC_PAUSE:
                // 暂停
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                break;
            case MUSIC_STOP:
                // 停止
                mediaPlayer.stop();
                break;
            case MUSIC_NEXT:
                // 下一首
                index++;
                play();
                break;
            case MUSIC_PREVIOUS:
                // 上一首
                index--;
                play();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Example with 3 tracks: index -1 becomes 2; index 3 becomes 0 with loopingAll, otherwise
     * nothing plays and index stays 3; an empty playlist plays nothing.
     */
    private void play() {
        if (musics.size() == 0) return;
        if (index < 0) {
            index = musics.size() - 1;
        }
        if (index >= musics.size()) {
            if (loopingAll) {
                index = 0;
            } else {
                return;
            }
        }
        Log.d(TAG, "play: " + index);
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset returns the player to its idle state so setDataSource can take the new track.
            mediaPlayer.reset();
            String url = musics.get(index);
            if (url != null) {
                String cache = getLocalCacheFile(url);
                if (new File(cache).exists()) {
                    mediaPlayer.setDataSource(cache);
                    mediaPlayer.prepare();
                    // Looping off makes each track complete, so the completion listener advances.
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                } else {
                    // A track that is not downloaded yet is skipped, while some track of the list
                    // is downloaded: with none, nothing plays.
                    for (int i = 0; i < musics.size(); i++) {
                        if (new File(getLocalCacheFile(musics.get(i))).exists()) {
                            // Only one start is sent, for index + 1, whichever track was found
                            // cached; that track's play repeats the same check.
                            start(index + 1);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while preparing or starting, including a bad cache file, skips to the
            // next track.
            start(index + 1);
        }
    }

    /**
     * These queries give false or -1 while no player exists.
     */
    public static boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    public static int currentIndex() {
        return index;
    }

    public static int currentPosition() {
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentPosition();
    }

    public static int duration() {
        return mediaPlayer == null ? -1 : mediaPlayer.getDuration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released here, and the next onCreate builds a new one.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
