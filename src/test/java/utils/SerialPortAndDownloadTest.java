package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.eros.framework.activity.GlobalWebViewActivity;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.bridge.JSCallback;

import down.DownloadWithOkHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serial ports are the two ends of a socat pty pair: the app opens port, the test plays the device
 * on peer. Music files come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPortAndDownloadTest {
    private Process socat;
    private String port, peer;
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private final JSCallback cb = new JSCallback() {
        public void invoke(Object data) { got.add(String.valueOf(data)); }
        public void invokeAndKeepAlive(Object data) { got.add(String.valueOf(data)); }
    };

    @Before
    public void startPtyPair() throws Exception {
        String base = "/tmp/serialtest" + System.nanoTime();
        port = base + "a";
        peer = base + "b";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        for (int i = 0; i < 100 && !(new File(port).exists() && new File(peer).exists()); i++) Thread.sleep(50);
    }

    @After
    public void stop() throws Exception {
        if (Kulian485Plugin.sp != null) Kulian485Plugin.sp.closeSerialPort();
        if (CardPlugin.sp != null) CardPlugin.sp.closeSerialPort();
        Kulian485Plugin.sp = null;
        CardPlugin.sp = null;
        socat.destroy();
        socat.waitFor();
    }

    private void deviceSends(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(peer)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void kulian485SendsLinesAndDropsRepeatsWithinOneSecond() throws Exception {
        Kulian485Plugin plugin = new Kulian485Plugin();
        plugin.init(port, cb);
        try (FileInputStream in = new FileInputStream(peer)) {
            plugin.send("hi");
            byte[] line = new byte[3];
            assertEquals(3, in.readNBytes(line, 0, 3));
            assertEquals("hi\n", new String(line));
        }
        deviceSends("AB");
        assertEquals("4142", got.poll(5, TimeUnit.SECONDS));
        deviceSends("AB");
        Thread.sleep(300);
        deviceSends("C\n");
        assertEquals("430A", got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cardLineLosesItsLastByteAndReachesTheLatestCallback() throws Exception {
        new CardPlugin().read(new JSCallback() {
            public void invoke(Object data) { }
            public void invokeAndKeepAlive(Object data) { }
        }, port);
        new CardPlugin().read(cb, "/dev/null");
        deviceSends("0012345678\r");
        assertEquals("0012345678", got.poll(5, TimeUnit.SECONDS));
        assertEquals("0012345678", ReflectionHelpers.getStaticField(GlobalWebViewActivity.class, "cardValue"));
    }

    @Test
    public void downloadLandsWholeOrNotAtAll() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("music".getBytes());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File dir = Files.createTempDirectory("music").toFile();
        try {
            download(url + "/a.mp3", dir + "/a.mp3");
            assertEquals("music", new String(Files.readAllBytes(new File(dir, "a.mp3").toPath())));
            download(url + "/missing.mp3", dir + "/b.mp3");
            assertFalse(new File(dir, "b.mp3").exists());
        } finally {
            server.stop(0);
            new File(dir, "a.mp3").delete();
            dir.delete();
        }
    }

    private static void download(String src, String target) throws Exception {
        new DownloadWithOkHttp().down(src, target);
        for (int i = 0; i < 100 && DownloadWithOkHttp.getCurrentUrl() != null; i++) Thread.sleep(50);
        assertNull(DownloadWithOkHttp.getCurrentUrl());
    }
}
