/*
 * Downloads one URL to a file asynchronously through a shared static OkHttpClient. The body is
 * written to a ".part" file beside the target and renamed onto the target only once the whole body
 * has arrived. A static volatile currentUrl is set before the call is enqueued and cleared on
 * every outcome, so getCurrentUrl shows other threads the most recently started URL while it is in
 * flight.
 */
package down;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads one URL into a file on OkHttp's own thread.
 */
public class DownloadWithOkHttp {
    private static final String TAG = "DownloadWithOkHttp";
    private static final OkHttpClient client = new OkHttpClient();
    private static volatile String currentUrl;

    /**
     * The URL being downloaded, null when none.
     */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    public void down(final String src, final String target) {
        Request request = new Request.Builder().url(src).build();
        // Set before enqueue, so a caller that checks getCurrentUrl right after down sees the URL
        // even before OkHttp's thread runs.
        currentUrl = src;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "下载失败:" + src + " " + e);
                currentUrl = null;
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Written beside the target and renamed when whole, because an existing target
                // counts as cached and is played.
                File part = new File(target + ".part");
                // Binding the response in try-with-resources closes its body on every path,
                // including the HTTP error thrown just below.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                        sink.writeAll(r.body().source());
                    }
                    if (!part.renameTo(new File(target))) {
                        throw new IOException("rename failed");
                    }
                    Log.d(TAG, "下载完成:" + src + " " + target);
                } catch (IOException e) {
                    Log.d(TAG, "下载失败:" + src + " " + e);
                    // A failed or partial write leaves no .part file behind; the target is
                    // untouched because only the rename creates it.
                    part.delete();
                } finally {
                    // Cleared in finally, so success and every IOException both reset the
                    // in-flight URL.
                    currentUrl = null;
                }
            }
        });
    }
}
