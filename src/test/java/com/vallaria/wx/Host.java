/*
 * Plays the Android side around the app under Robolectric and turns what the app did into plain
 * text events for the tests. The constructor prepares shadows, clears static recorders shared
 * across runs, and notes how much each cumulative record already holds. It then starts
 * MainActivity and pumps. call, waitFor and until all end in settle, which runs pump. pump idles
 * the main looper and starts each service and activity the app asked for until none remain. report
 * then appends one event for each new item in every record since the last report, and settle hands
 * the events over and empties them.
 */
package com.vallaria.wx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.ku52.app.R;
import cn.zenmerel.uartlib.WCHUARTManager;

import com.vallaria.wx.activity.CustomPresentation;
import com.vallaria.wx.activity.H5Activity;
import com.vallaria.wx.activity.MainActivity;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import usbchip.UsbChip;
import utils.ChangeTool;
import utils.KulianVc01Plugin;
import utils.SoundPlugin;
import utils.TtsPlugin;

/**
 * The host's part of a run under Robolectric: what Android and the WebView do around the app and
 * nothing more. It starts MainActivity with a page URL, launches the activities and delivers the
 * service intents the app starts, binds the printer service, fires the TTS engine's init, gives
 * media files a duration, calls KsPad as page script would, and reports what came back.
 */
public class Host {
    /**
     * The raw sounds whose playbacks are counted; a sound outside this array is never reported.
     */
    private static final int[] SOUNDS = {R.raw.gu, R.raw.dingdong, R.raw.di};
    /**
     * Read by the media info provider each time a file is prepared, so changing it affects every
     * later prepare.
     */
    public static int mediaDurationMs = 5000;
    /** What the host's shadows saw change (bond states, tethering), to be reported. */
    public static final List<String> changes = Collections.synchronizedList(new ArrayList<>());
    public final Application app = RuntimeEnvironment.getApplication();
    public H5Activity page;
    private final List<String> events = new ArrayList<>();
    /**
     * One controller per service class name. A second start of the same service reuses the created
     * instance and only runs startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activities launched here and not yet reported as finished.
     */
    private final List<Activity> running = new ArrayList<>();
    private final Map<Integer, Integer> soundsSeen = new HashMap<>();
    /**
     * Keyed by identity on each chip's control list and port streams. Two lists with equal content
     * would be equal keys, and a list's hash changes as it grows.
     */
    private final Map<Object, Integer> usbSeen = new IdentityHashMap<>();
    /**
     * Counts of items already reported from each cumulative record. startId numbers service starts
     * from 1.
     */
    private int broadcastsSeen, toastsSeen, spokenSeen, scriptsSeen, rebootsSeen, startId;
    /**
     * The last hotspot text, so report adds one only when it changes.
     */
    private String hotspotSeen;

    public Host(String url, boolean presentationDisplay) {
        if (presentationDisplay) {
            // an external display, which Android flags as a presentation display
            ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        }
        // Every media source gets mediaDurationMs as its duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        Intent printer = new Intent(app, PosprinterService.class);
        // The app's bind to the printer service connects to the binder of a separately created
        // PosprinterService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class, printer).create().get().onBind(printer));
        // a Chinese engine answers zh_CN with LANG_COUNTRY_AVAILABLE, as Robolectric does for a voice variant
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "CN", "voice"));
        TextToSpeech tts = ReflectionHelpers.getStaticField(TtsPlugin.class, "tts");
        // The engine's init listener is called here with SUCCESS, so the plugin sees a ready
        // engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One app task is registered for code that asks ActivityManager for its tasks.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(ShadowAppTask.newInstance()));
        RecordingWebView.evaluated.clear();
        RecordingBluetoothDevice.sockets.clear();
        changes.clear();
        // a new process: no USB chip plugged in, the USB library and the voice module not yet made
        UsbChip.attached.clear();
        ReflectionHelpers.setStaticField(WCHUARTManager.class, "instance", null);
        ReflectionHelpers.setStaticField(KulianVc01Plugin.class, "usb", null);
        // the engine and the sound pool outlive a run in this process: only what comes after counts
        spokenSeen = shadowOf(tts).getSpokenTextList().size();
        rebootsSeen = shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted();
        // A configuration left from an earlier run is not reported again until it changes.
        hotspotSeen = hotspot();
        for (int sound : SOUNDS) {
            soundsSeen.put(sound, shadowOf(soundPool()).getResourcePlaybacks(sound).size());
        }
        // setup runs the activity through create, start and resume, and pump then carries out
        // whatever it started.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("url", url)).setup();
        pump();
    }

    public Object ksPad() {
        // Reaches the object the page registered as KsPad through the WebView's shadow, via the
        // activity's private webView field.
        WebView webView = ReflectionHelpers.getField(page, "webView");
        return ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("KsPad");
    }

    /** Calls window.KsPad.method(args) as page script would; returns what came back. */
    public List<String> call(String name, Object... args) {
        Object ksPad = ksPad();
        // The first public method with this name, a @JavascriptInterface annotation and as many
        // parameters as arguments is used. Overloads with other counts are skipped.
        for (Method method : ksPad.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // int parameters take any Number's int value. Every other parameter gets the
                    // argument's text, so 5 passed for a String becomes "5", and null stays null.
                    // A non-Number for an int throws ClassCastException to the test.
                    boolean number = method.getParameterTypes()[i] == int.class;
                    values[i] = number ? ((Number) args[i]).intValue() : args[i] == null ? null : args[i].toString();
                }
                // the process may end here (KsPad.exit): System.exit is caught and reported
                System.setSecurityManager(new SecurityManager() {
                    // Other permission checks pass, so only exit is stopped.
                    @Override
                    public void checkPermission(Permission permission) {
                    }

                    @Override
                    public void checkExit(int status) {
                        // invoke wraps this in InvocationTargetException, and it is reported as
                        // "process ended: System.exit(n)".
                        throw new SecurityException("process ended: System.exit(" + status + ")");
                    }
                });
                try {
                    Object result = method.invoke(ksPad, values);
                    // Void methods add no return event.
                    if (method.getReturnType() != void.class) {
                        events.add("return: " + result);
                    }
                } catch (InvocationTargetException e) {
                    // Any other exception from the method is reported as threw plus its cause, and
                    // the test goes on.
                    events.add(e.getCause() instanceof SecurityException ? e.getCause().getMessage() : "threw: " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } finally {
                    // Removed whether or not the call ended normally, so later code runs without
                    // it.
                    System.setSecurityManager(null);
                }
                return settle();
            }
        }
        // With no matching method, the call is reported rather than thrown.
        events.add("no KsPad." + name + " with " + args.length + " arguments");
        return settle();
    }

    /** Lets time pass on the main looper while the app's threads run; returns what came back. */
    public List<String> waitFor(long millis) {
        // Each 50 ms step sleeps in real time so the app's own threads run, then advances the main
        // looper's clock by the same 50 ms. waitFor(120) takes three steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
        }
        return settle();
    }

    /** Lets time pass until one of events contains part (5 s at most), adding what comes back. */
    public List<String> until(String part, List<String> events) {
        // Checks the whole list passed in, so a part already present returns at once. Otherwise it
        // runs up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && events.stream().noneMatch(event -> event.contains(part)); i++) {
            events.addAll(waitFor(50));
        }
        return events;
    }

    /** What came back since the last report. */
    public List<String> settle() {
        // Pending work runs first, so the returned list includes what it produced.
        pump();
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    private void pump() {
        boolean more = true;
        // Repeats while a pass found a service or activity to start, because starting one can
        // start more.
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                events.add("service started: " + describe(intent));
                deliver(intent);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                events.add("activity started: " + describe(intent));
                launch(intent);
            }
        }
        // report runs once, after nothing is left to start.
        report();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The service is built and created on its first intent only. Every intent, the first
        // included, then runs startCommand with flags 0 and the next startId.
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        services.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        // Implicit intents are reported by pump, but nothing is launched for them.
        if (intent.getComponent() == null) {
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            running.add(activity);
            // page moves to the newest H5Activity unless it finished during setup.
            if (activity instanceof H5Activity && !activity.isFinishing()) {
                page = (H5Activity) activity;
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report() {
        // A copy is iterated because finished activities are removed from running inside the loop.
        for (Activity activity : new ArrayList<>(running)) {
            if (activity.isFinishing()) {
                running.remove(activity);
                events.add("activity finished: " + activity.getClass().getName());
            }
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Each loop of this kind starts from the count already seen, so only items added since the
        // last report become events.
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            events.add("broadcast: " + describe(broadcasts.get(broadcastsSeen)));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast's text is read from a private field of its shadow.
            events.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        TextToSpeech tts = ReflectionHelpers.getStaticField(TtsPlugin.class, "tts");
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        for (; spokenSeen < spoken.size(); spokenSeen++) {
            events.add("spoken: " + spoken.get(spokenSeen));
        }
        for (int i = 0; i < SOUNDS.length; i++) {
            int played = shadowOf(soundPool()).getResourcePlaybacks(SOUNDS[i]).size();
            // One event per playback added since last time; the baseline then moves to the new
            // count.
            for (int n = soundsSeen.get(SOUNDS[i]); n < played; n++) {
                events.add("sound played: " + app.getResources().getResourceEntryName(SOUNDS[i]));
            }
            soundsSeen.put(SOUNDS[i], played);
        }
        for (; scriptsSeen < RecordingWebView.evaluated.size(); scriptsSeen++) {
            Object[] script = RecordingWebView.evaluated.get(scriptsSeen);
            CustomPresentation second = CustomPresentation.getInstance();
            // Each recorded script holds its WebView and its text. Scripts run in the
            // presentation's WebView get a prefix.
            boolean onSecond = second != null && second.getWebView() == script[0];
            events.add((onSecond ? "second screen " : "") + script[1]);
        }
        // Locked because sockets are added on other threads. Reading a socket's output sink takes
        // the bytes out, so each report sees only new ones.
        synchronized (RecordingBluetoothDevice.sockets) {
            for (Map.Entry<BluetoothSocket, String> socket : RecordingBluetoothDevice.sockets.entrySet()) {
                String sent = readAvailable(((ShadowBluetoothSocket) Shadow.extract(socket.getKey())).getOutputStreamSink());
                if (!sent.isEmpty()) {
                    events.add("bluetooth " + socket.getValue() + " was sent: " + sent);
                }
            }
        }
        int reboots = shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted();
        for (; rebootsSeen < reboots; rebootsSeen++) {
            events.add("reboot requested");
        }
        String hotspot = hotspot();
        // Reported only when set and different from the last one seen. A cleared configuration
        // resets the baseline, so the same one set again is reported.
        if (hotspot != null && !hotspot.equals(hotspotSeen)) {
            events.add(hotspot);
        }
        hotspotSeen = hotspot;
        // Drained under the list's own lock, so a change added meanwhile is neither lost nor
        // reported twice.
        synchronized (changes) {
            events.addAll(changes);
            changes.clear();
        }
        reportUsb();
    }

    /** The Wi-Fi hotspot configuration that the app set, or null. */
    private String hotspot() {
        SoftApConfiguration config = app.getSystemService(WifiManager.class).getSoftApConfiguration();
        // A configuration without a passphrase shows passphrase=null.
        return config == null ? null : "wifi hotspot: ssid=" + config.getSsid() + " passphrase=" + config.getPassphrase();
    }

    /** What the stand-in USB chips were sent: control transfers, and bytes on each port. */
    private void reportUsb() {
        synchronized (UsbChip.attached) {
            for (UsbChip chip : UsbChip.attached) {
                // Copied first so that the size and the slice reported agree while a chip thread
                // keeps appending.
                List<String> control = new ArrayList<>(chip.control);
                int seen = usbSeen.getOrDefault(chip.control, 0);
                if (control.size() > seen) {
                    events.add("usb " + chip.kind + " control: " + String.join(", ", control.subList(seen, control.size())));
                }
                usbSeen.put(chip.control, control.size());
                for (int port = 0; port < chip.sent.length; port++) {
                    byte[] sent = chip.sent[port].toByteArray();
                    // Only bytes past the offset seen last time become hex, and an empty result
                    // adds no event.
                    String hex = new ChangeTool().ByteArrToHex(
                            Arrays.copyOfRange(sent, usbSeen.getOrDefault(chip.sent[port], 0), sent.length));
                    if (!hex.isEmpty()) {
                        events.add("usb " + chip.kind + " port " + port + " was sent: " + hex);
                    }
                    usbSeen.put(chip.sent[port], sent.length);
                }
            }
        }
    }

    private static SoundPool soundPool() {
        return ReflectionHelpers.getStaticField(SoundPlugin.class, "soundPool");
    }

    /**
     * Reads up to the count available() reports. A -1 read is clamped to 0, and an IOException
     * gives an empty string.
     */
    private static String readAvailable(InputStream in) {
        try {
            byte[] bytes = new byte[in.available()];
            int n = in.read(bytes, 0, bytes.length);
            return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Joins the action, the component class and each extra as key=value, with spaces between; int
     * arrays print their elements. An intent with action A and extra n=5 gives "A n=5", the
     * trailing space trimmed.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) {
            text.append(intent.getAction()).append(' ');
        }
        if (intent.getComponent() != null) {
            text.append(intent.getComponent().getClassName()).append(' ');
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof UsbDevice) {
                    value = ((UsbDevice) value).getDeviceName(); // its whole description runs to many lines
                }
                text.append(key).append('=').append(value instanceof int[] ? Arrays.toString((int[]) value) : value).append(' ');
            }
        }
        return text.toString().trim();
    }
}
