/*
 * Checks the serial-port and music jobs through window.KsPad. Before each test, socat links two
 * pty ends under /tmp: the app opens port and the test reads and writes device, playing the
 * hardware. After each test, every serial port the static plugin fields opened is closed, the
 * fields are cleared and socat is killed. Music tests also share static player state, so each one
 * resets it in a finally block through resetMusic.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.vallaria.wx.KsPadJobsTest.has;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eros.framework.activity.GlobalWebViewActivity;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.bridge.JSCallback;
import com.vallaria.wx.Host;

import down.DownloadWithOkHttp;
import down.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The serial-port and music jobs through window.KsPad. A serial port is one end of a socat pty
 * pair (the test plays the device on the other); music files come from an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialAndMusicJobsTest {
    private Process socat;
    private String port;
    private String device;
    private Host host;

    @Before
    public void start() throws Exception {
        // nanoTime makes the link paths distinct for each test.
        String base = "/tmp/kspad-tty" + System.nanoTime();
        port = base + "a";
        device = base + "b";
        // In raw mode with echo=0, bytes cross the pair unchanged and nothing written is echoed
        // back to the writer.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).start();
        // Polls up to 100 times at 50 ms, about 5 s, and stops early once both links exist.
        for (int i = 0; i < 100 && !(new File(port).exists() && new File(device).exists()); i++) {
            Thread.sleep(50);
        }
        host = new Host("file:///sdcard/kspad/index.html", false);
    }

    @After
    public void stop() throws Exception {
        // Both kulian fields are closed through KuLianVc01; a null field means that plugin was
        // never initialised in this test.
        for (Object plugin : new Object[] {Kulian433Plugin.sp, Kulian485Plugin.sp}) {
            if (plugin != null) {
                ((KuLianVc01) plugin).closeSerialPort();
            }
        }
        if (CardPlugin.sp != null) {
            CardPlugin.sp.closeSerialPort();
        }
        // The fields are static, so they would otherwise carry a port from this test into the next
        // one.
        Kulian433Plugin.sp = null;
        Kulian485Plugin.sp = null;
        CardPlugin.sp = null;
        socat.destroy();
        // waitFor makes sure socat has ended before the next test creates its own pair.
        socat.waitFor();
    }

    private void deviceSends(byte[] bytes) throws Exception {
        // The device end is opened fresh for each write and closed again afterwards.
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(bytes);
        }
    }

    private String deviceReads(int count) throws Exception {
        try (FileInputStream in = new FileInputStream(device)) {
            byte[] bytes = new byte[count];
            // readNBytes blocks until count bytes arrive or the stream ends, and the String holds
            // only the bytes actually read.
            return new String(bytes, 0, in.readNBytes(bytes, 0, count));
        }
    }

    /** Lets the music timer see the queue empty and stop, as it does on a device. */
    private static void drainDownloadQueue() {
        // Advances the main looper's clock by 7 seconds and runs the tasks that fall due in that
        // time, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    /** The player and the playlist are static: the next test starts with them stopped and empty. */
    private void resetMusic() {
        // Stopped first, so that clearing the playlist and cache happens with no track playing.
        host.until("service started", host.call("stop"));
        // Loop-all is turned back on, since musicIndexWrapsOnlyWithLoopAll turns it off.
        host.call("setLoopAll", 1);
        host.call("clear");
        host.call("clearCache");
        drainDownloadQueue();
    }

    @Test
    public void cardReaderHandsEachCardToTheLatestCallbackAndTheWebPage() throws Exception {
        host.call("card", "read", "{\"port\":\"" + port + "\"}", "first");
        // The second read names /dev/null and the callback latest; the card from the first port
        // must go to this latest callback.
        host.call("card", "read", "{\"port\":\"/dev/null\"}", "latest");
        // The \r ends the card number: "0012345678\r" is reported as "0012345678".
        deviceSends("0012345678\r".getBytes());
        has(host.until("window.latest", host.settle()), "js: window.latest({\"res\":\"0012345678\"})");
        // The same card is also stored in GlobalWebViewActivity's static cardValue.
        assertEquals("0012345678", ReflectionHelpers.getStaticField(GlobalWebViewActivity.class, "cardValue"));
    }

    @Test
    public void kulian485SendsLinesAndDropsARepeatWithinOneSecond() throws Exception {
        host.call("kulian485", "init", "{\"port\":\"" + port + "\"}", "cb");
        host.call("kulian485", "send", "{\"val\":\"hi\"}", "cb");
        // A newline is appended to what is sent, so "hi" arrives as the three bytes "hi\n".
        assertEquals("hi\n", deviceReads(3));
        deviceSends("AB".getBytes());
        // Received bytes are reported as hex: "AB" becomes "4142".
        has(host.until("window.cb", host.settle()), "js: window.cb({\"res\":\"4142\"})");
        deviceSends("AB".getBytes());
        Thread.sleep(300);
        deviceSends("C\n".getBytes());
        List<String> events = host.until("430A", host.settle());
        // The same "AB", sent again 300 ms later, must not appear among the events that lead up to
        // 430A, the hex of "C\n".
        assertFalse(events.toString(), events.toString().contains("4142"));
    }

    @Test
    public void kulian433SendsNumbersAndHandsBytesOnAsHex() throws Exception {
        host.call("kulian433", "init", "{\"port\":\"" + port + "\"}", "cb");
        // A number is sent as its decimal text plus a newline: 433 arrives as "433\n".
        host.call("kulian433", "send", "{\"val\":433}", "cb");
        assertEquals("433\n", deviceReads(4));
        deviceSends(new byte[] {0x0A, (byte) 0x80, (byte) 0xFF});
        // 0xFF is reported as FF, so a byte with the high bit set prints as two hex digits, not as
        // a negative number.
        has(host.until("window.cb", host.settle()), "js: window.cb({\"res\":\"0A80FF\"})");
    }

    @Test
    public void serialModulesOpenAtALaterInitWhenTheFirstPortWasMissing() throws Exception {
        // Both modules are first given a path that does not exist; the later init on the real port
        // must open both of them.
        host.call("card", "read", "{\"port\":\"" + port + "-missing\"}", "cb");
        host.call("kulian485", "init", "{\"port\":\"" + port + "-missing\"}", "cb");
        host.call("card", "read", "{\"port\":\"" + port + "\"}", "cb");
        host.call("kulian485", "init", "{\"port\":\"" + port + "\"}", "cb");
        assertTrue(CardPlugin.sp.serialPortStatus && Kulian485Plugin.sp.serialPortStatus);
    }

    @Test
    public void musicDownloadsPlaysPausesAndStops() throws Exception {
        // Port 0 picks a free loopback port; only /a.mp3 answers 200 with the 5-byte body "music",
        // and every other path gets 404 with length -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 5 : -1);
            exchange.getResponseBody().write(found ? "music".getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        try {
            // A download is cached as music/<md5 of the URL>.mp3 under the external cache dir.
            File cached = new File(host.app.getExternalCacheDir(), "music/" + Hash.md5(url) + ".mp3");
            host.call("add", url);
            // Polls up to 100 waits of 100 for the download to land in the cache.
            for (int i = 0; i < 100 && !cached.exists(); i++) {
                host.waitFor(100);
            }
            assertTrue(cached.exists());
            host.until("service started", host.call("play", 0));
            has(host.call("currentInfo"), "\"isPlaying\":1");
            StringBuilder weex = new StringBuilder();
            new MusicPlugin().currentInfo(new JSCallback() {
                public void invoke(Object data) {
                    weex.append(data);
                }

                public void invokeAndKeepAlive(Object data) {
                    weex.append(data);
                }
            });
            // The Weex currentInfo reports the duration the host's media player gives,
            // Host.mediaDurationMs.
            assertTrue(weex.toString(), weex.toString().contains("\"duration\":" + Host.mediaDurationMs));
            host.until("service started", host.call("pause"));
            has(host.call("currentInfo"), "\"isPlaying\":0");
            // A second pause, while already paused, is issued before stop; isPlaying must still
            // read 0 after the stop.
            host.until("service started", host.call("pause"));
            host.until("service started", host.call("stop"));
            has(host.call("currentInfo"), "\"isPlaying\":0");
            host.call("clearCache");
            // clearCache deletes the cached track file.
            assertFalse(cached.exists());

            // The missing URL answers 404; after the downloader clears its current URL (waiting up
            // to about 5 s), no file may exist at the cache path.
            new DownloadWithOkHttp().down(url.replace("a.mp3", "missing.mp3"), cached.getPath());
            for (int i = 0; i < 100 && DownloadWithOkHttp.getCurrentUrl() != null; i++) {
                Thread.sleep(50);
            }
            assertNull(DownloadWithOkHttp.getCurrentUrl());
            assertFalse(cached.exists());
        } finally {
            // The server is stopped and the player reset even when an assertion fails.
            server.stop(0);
            resetMusic();
        }
    }

    @Test
    public void musicIndexWrapsOnlyWithLoopAll() throws Exception {
        for (String url : new String[] {"http://127.0.0.1:9/one.mp3", "http://127.0.0.1:9/two.mp3"}) {
            // An empty file is made at each URL's cache path before the URL is added.
            File cached = new File(PlayingMusicServices.getLocalCacheFile(url));
            cached.getParentFile().mkdirs();
            cached.createNewFile();
            host.call("add", url);
        }
        // Lets the music timer see the download queue empty, as drainDownloadQueue does after
        // resetting.
        drainDownloadQueue();
        try {
            host.until("service started", host.call("play", 1));
            // With two tracks and loop-all on, next from index 1 wraps to 0, and previous then
            // wraps back from 0 to 1.
            host.until("service started", host.call("next"));
            has(host.call("currentInfo"), "\"currentIndex\":0");
            host.until("service started", host.call("previous"));
            has(host.call("currentInfo"), "\"currentIndex\":1");
            host.call("setLoopAll", 0);
            host.until("service started", host.call("next"));
            // With loop-all off, next from index 1 goes to 2, past the last track, instead of
            // wrapping to 0.
            has(host.call("currentInfo"), "\"currentIndex\":2");
        } finally {
            resetMusic();
        }
    }

    @Test
    public void playWithNoTrackDownloadedStartsTheServiceOnce() throws Exception {
        // The URL is never downloaded, so play has no local track to start.
        host.call("add", "http://127.0.0.1:9/none.mp3");
        try {
            List<String> events = host.until("service started", host.call("play", 0));
            // An extra wait of 500 gives any repeated start time to show; exactly one service
            // started event may appear.
            events.addAll(host.waitFor(500));
            assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("service started")).count());
        } finally {
            resetMusic();
        }
    }
}
