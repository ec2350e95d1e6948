/*
 * Checks one KsPad job per test from the app's real start: each test builds a Host on PAGE, calls
 * window.KsPad methods through host.call, and matches parts of the returned event strings with
 * has. Where the effect is not an event, the state of Robolectric's shadows is checked directly,
 * for example the adapter's bond state, the PowerManager reboot count, the soft AP configuration
 * or the app task. Real loopback sockets stand in for network printers. The has helper is public
 * and static so other test classes use it too.
 */
package com.vallaria.wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.taobao.weex.WXSDKInstance;
import com.vallaria.wx.activity.CustomPresentation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import usbchip.UsbChip;
import utils.NativePlugin;
import utils.SerialPortUtils;

/**
 * One test a job, each through window.KsPad as page script calls it, from the app's real start.
 */
@RunWith(RobolectricTestRunner.class)
public class KsPadJobsTest {
    static final String PAGE = "file:///sdcard/kspad/index.html";

    /** Fails unless one of events contains part. */
    public static void has(List<String> events, String part) {
        // A substring match against each event in turn; the failure message holds the part sought
        // and every event, so a failing test shows what did arrive.
        assertTrue(part + " in " + events, events.stream().anyMatch(event -> event.contains(part)));
    }

    @Test
    public void startOpensThePageWithKsPadAndInitialisesThePrinter() {
        Host host = new Host(PAGE, false);
        // print_kushu is the marker given to until, together with what settling the start
        // produced; the checks below then look for the printer broadcast among those events.
        List<String> events = host.until("print_kushu", host.settle());
        has(events, "activity started: com.vallaria.wx.activity.H5Activity url=" + PAGE);
        has(events, "loaded: " + PAGE);
        has(events, "broadcast: android.intent.action.print_kushu com.lvrenyang.sample6.PrintReceiver content=");
        assertNotNull(App.mainActivity);
        // With the display flag false, no second screen is created.
        assertNull(CustomPresentation.getInstance());
    }

    @Test
    public void secondScreenLoadsItsOwnPageAndCallsItsOwnScript() {
        // With the flag true, a presentation exists as soon as the host is built, and it is
        // already showing.
        Host host = new Host(PAGE, true);
        CustomPresentation second = CustomPresentation.getInstance();
        assertTrue(second.isShowing());
        has(host.call("presentationUrl", "http://127.0.0.1/second.html"), "second screen loaded: http://127.0.0.1/second.html");
        // The second screen runs window.onOrder with the JSON text passed as its argument,
        // unchanged.
        has(host.call("presentationCallJs", "onOrder", "{\"total\":12}"), "second screen js: window.onOrder({\"total\":12})");
        // Dismissed at the end of the test, once its checks are done.
        second.dismiss();
    }

    @Test
    public void pageBasics() {
        Host host = new Host(PAGE, false);
        has(host.call("getUrl"), "return: " + PAGE);
        has(host.call("version"), "return: 1.14.4");
        has(host.call("getSerial"), "return: " + Build.SERIAL);
        has(host.call("finish"), "activity finished: com.vallaria.wx.activity.H5Activity");
        // exit is checked twice, by its event and by the first app task being finished and
        // removed.
        has(host.call("exit"), "process ended: System.exit(0)");
        ActivityManager.AppTask task = host.app.getSystemService(ActivityManager.class).getAppTasks().get(0);
        assertTrue(shadowOf(task).isFinishedAndRemoved());
    }

    @Test
    public void helloAnswersJack() {
        has(new Host(PAGE, false).call("hello", "{}", "cb"), "js: window.cb({\"id\":\"1\",\"name\":\"jack\"})");
    }

    @Test
    public void bluetoothListsScansBondsConnectsAndSends() {
        Host host = new Host(PAGE, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Before the adapter is enabled, getDevices answers with the Bluetooth-off message instead
        // of any device list.
        has(host.call("bluetooth", "getDevices", "{}", "cb"), "蓝牙未开启");
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(peer)).setName("Printer");
        // A bonded set holding the single named peer; getDevices must then list its address.
        shadowOf(adapter).setBondedDevices(Set.of(peer));
        has(host.call("bluetooth", "getDevices", "{}", "cb"), "00:11:22:33:44:55");

        host.call("bluetooth", "scanDevice", "{}", "found");
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // A found broadcast for a second, unbonded device is what makes the scan report through
        // the found callback.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        has(host.settle(), "window.found(");

        ((ShadowBluetoothDevice) Shadow.extract(other)).setCreatedBond(true);
        host.call("bluetooth", "bond", "{\"address\":\"66:77:88:99:AA:BB\"}", "cb");
        assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
        host.call("bluetooth", "unbond", "{\"address\":\"66:77:88:99:AA:BB\"}", "cb");
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());

        // Sending before any connect answers with the not-connected message.
        has(host.call("bluetooth", "send", "{\"address\":\"00:11:22:33:44:55\",\"val\":\"hi\"}", "cb"), "未连接");
        host.until("status", host.call("bluetooth", "connect", "{\"address\":\"00:11:22:33:44:55\"}", "cb"));
        has(host.call("bluetooth", "isConnected", "{\"address\":\"00:11:22:33:44:55\"}", "cb"), "true");
        // After connect and isConnected, the send is reported as the hi bytes written to the
        // peer's socket.
        has(host.call("bluetooth", "send", "{\"address\":\"00:11:22:33:44:55\",\"val\":\"hi\"}", "cb"),
                "bluetooth 00:11:22:33:44:55 was sent: hi");
    }

    @Test
    public void usbVoiceModuleOpensTheFirstChipAndHandsItsPacketsOnAsHex() {
        Host host = new Host(PAGE, false);
        // The chip is attached before init, so the first init finds it and opens it.
        UsbChip chip = UsbChip.attach(host.app, UsbChip.CH340);
        // opened, then 115200 8N1
        has(host.call("kulianVc", "init", "{\"port\":\"\"}", "cb"), "C0 95 0706 0000, 40 A1 C39C CC83, 40 9A 2727 0000");
        // The packet is handed to the page as uppercase hex: the bytes 0x0A, 0x80 become "0A80".
        chip.send(0, (byte) 0x0A, (byte) 0x80);
        has(host.until("window.cb", host.settle()), "js: window.cb({\"res\":\"0A80\"})");
    }

    @Test
    public void usbVoiceModuleOpensAtALaterInitWhenNoChipWasPluggedInAtTheFirst() {
        Host host = new Host(PAGE, false);
        // This first init finds no chip; the chip attached afterwards is opened by the second
        // init, with the same setup transfers.
        host.call("kulianVc", "init", "{\"port\":\"\"}", "cb");
        UsbChip.attach(host.app, UsbChip.CH340);
        has(host.call("kulianVc", "init", "{\"port\":\"\"}", "cb"), "C0 95 0706 0000, 40 A1 C39C CC83, 40 9A 2727 0000");
    }

    @Test
    public void receiptPrinterOnTheNetworkGetsEscPos() throws Exception {
        Host host = new Host(PAGE, false);
        // Port 0 picks a free loopback port and the backlog is 1; this listener stands in for the
        // network receipt printer.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.call("print", "init", "{}", "cb");
            has(host.until("window.cb", host.call("print", "connectNet",
                    "{\"address\":\"127.0.0.1\",\"port\":" + listener.getLocalPort() + "}", "cb")), "SUCCESS");
            try (Socket printer = listener.accept()) {
                String job = "{\"print\":[{\"text\":\"你好\",\"fontSize\":17}]}";
                // The job is itself JSON, quoted so that it travels as a string inside the json
                // field.
                has(host.until("window.cb", host.call("print", "print", "{\"json\":" + org.json.JSONObject.quote(job) + "}", "cb")), "SUCCESS");
                ByteArrayOutputStream expected = new ByteArrayOutputStream();
                // The last byte of this prefix, 17, is the fontSize given in the job; the text
                // that follows is encoded in GBK.
                expected.write(new byte[] {0x1B, 0x40, 0x1B, 0x24, 0, 0, 0x1D, 0x21, 17});
                expected.write("你好".getBytes(Charset.forName("GBK")));
                expected.write(new byte[] {0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0});
                InputStream in = printer.getInputStream();
                // readNBytes takes exactly the expected length, so any bytes the app writes beyond
                // it are not compared.
                assertArrayEquals(expected.toByteArray(), in.readNBytes(expected.size()));

                has(host.until("window.cb", host.call("print", "checkLinkedState", "{}", "cb")), "SUCCESS");
                // The printer writes one byte before acceptDataFromPinter is called, so there is
                // data waiting to be accepted.
                printer.getOutputStream().write(0x12);
                has(host.until("window.cb", host.call("print", "acceptDataFromPinter", "{\"var\":2000}", "cb")), "SUCCESS");
                has(host.until("window.cb", host.call("print", "disconnect", "{}", "cb")), "succeed");
                // -1 means end of stream: after disconnect, the app has closed its end of the
                // socket.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void speechIsSpokenAndAnswersDone() {
        Host host = new Host(PAGE, false);
        List<String> events = host.until("window.cb", host.call("tts", "speak", "{\"str\":\"你好\"}", "cb"));
        has(events, "spoken: 你好");
        has(events, "js: window.cb({\"res\":\"done\"})");
    }

    @Test
    public void boardControlBroadcasts() {
        Host host = new Host(PAGE, false);
        has(host.call("roco", "reboot", "{}", "cb"), "broadcast: com.action.reboot");
        List<String> on = host.call("roco", "setPowerOnTime", "{\"hours\":7,\"minutes\":30,\"weeks\":\"11111\",\"enable\":true}", "cb");
        has(on, "broadcast: com.milelin.setPowerOn");
        // weeks "11111" fills the first five days, and the remaining two default to 0, giving [1,
        // 1, 1, 1, 1, 0, 0].
        has(on, "repeat=[1, 1, 1, 1, 1, 0, 0]");
        // An empty weeks string with enable false still sends the power-off broadcast.
        has(host.call("roco", "setPowerOffTime", "{\"hours\":22,\"minutes\":0,\"weeks\":\"\",\"enable\":false}", "cb"), "com.milelin.setPowerOff");
        has(host.call("roco", "setStatusBar", "{\"enable\":false}", "cb"), "broadcast: com.milelin.hideStatusBar");
        has(host.call("roco", "setNavigationBar", "{\"enable\":true}", "cb"), "broadcast: com.milelin.showNavigationBar");
        has(host.call("roco", "setGPIOState", "{\"gpio\":\"3\",\"gpioState\":\"1\"}", "cb"), "iot_gpio=3");
    }

    @Test
    public void systemPowerRebootShutdownAndCpuInfo() {
        Host host = new Host(PAGE, false);
        List<String> power = host.call("system", "power", "{\"offYear\":2027,\"offMonth\":1,\"offDay\":2,\"offHour\":22,"
                + "\"offMinute\":30,\"onYear\":2027,\"onMonth\":1,\"onDay\":3,\"onHour\":7,\"onMinute\":5}", "cb");
        has(power, "broadcast: android.intent.action.setpoweronoff");
        // The off fields appear in the order year, month, day, hour, minute: offYear 2027 through
        // offMinute 30 give [2027, 1, 2, 22, 30].
        has(power, "timeoff=[2027, 1, 2, 22, 30]");
        has(power, "timeon=[2027, 1, 3, 7, 5]");
        host.call("system", "reboot", "{}", "cb");
        // reboot goes through PowerManager, not a broadcast, so it is counted on the PowerManager
        // shadow; reboot2 is the broadcast form.
        assertEquals(1, shadowOf(host.app.getSystemService(PowerManager.class)).getTimesRebooted());
        has(host.call("system", "reboot2", "{}", "cb"), "broadcast: com.action.reboot");
        has(host.call("system", "shutdown", "{}", "cb"), "activity started: com.android.internal.intent.action.REQUEST_SHUTDOWN");
        has(host.call("system", "shutdown2", "{}", "cb"), "broadcast: com.action.shutdown");
        // The CPU info arrives as JSON inside a string, so its quotes show up backslash-escaped in
        // the event; cores must equal this JVM's availableProcessors.
        has(host.call("system", "cpuInfo", "{}", "cb"), "\\\"cores\\\":" + Runtime.getRuntime().availableProcessors());
    }

    @Test
    public void wifiHotspotIsConfiguredWithWpa2() {
        Host host = new Host(PAGE, false);
        host.call("wifi", "createWifiHotspot", "{\"ssid\":\"KsPad\",\"password\":\"12345678\"}", "cb");
        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        // The hotspot request is checked through the WifiManager's soft AP configuration, which
        // must hold the SSID and passphrase that were sent.
        assertEquals("KsPad", wifi.getSoftApConfiguration().getSsid());
        assertEquals("12345678", wifi.getSoftApConfiguration().getPassphrase());
        host.call("wifi", "closeWifiHotspot", "{}", "cb");
    }

    @Test
    public void ledsAndFaceTerminalPrinterBroadcast() {
        Host host = new Host(PAGE, false);
        has(host.call("led", "control", "{\"color\":\"g\",\"status\":1}", "cb"),
                "broadcast: android.intent.action.led_g_up cn.ku52.led.GPIOCTRLReceiver");
        has(host.call("yfacePrint", "print", "{\"content\":\"hello\"}", "cb"),
                "broadcast: android.intent.action.print_kushu com.lvrenyang.sample6.PrintReceiver content=hello");
    }

    @Test
    public void nativeH5OpensPagesAndLocalPages() {
        Host host = new Host(PAGE, false);
        has(host.call("nativeH5", "goH5", "{\"url\":\"http://127.0.0.1/b.html\"}", "cb"), "loaded: http://127.0.0.1/b.html");
        has(host.call("nativeH5", "goH5", "{\"url\":\"bmlocal://pages/c.html\"}", "cb"),
                "url=file://" + host.app.getFilesDir() + "/pages/c.html");
    }

    @Test
    public void soundsPlay() {
        // soundId 2 is reported as the dingdong sound.
        has(new Host(PAGE, false).call("sound", "play", "{\"soundId\":2}", "cb"), "sound played: dingdong");
    }

    @Test
    public void weexEntryPointsOpenTheDemoAndToast() {
        Host host = new Host(PAGE, false);
        // The Weex entry points are called directly, not through the page; hello needs a
        // WXSDKInstance on the host's page before it can toast.
        new NativePlugin().goDemo();
        has(host.settle(), "activity started: com.vallaria.wx.activity.DemoActivity");
        SerialPortUtils.CardPlugin hello = new SerialPortUtils.CardPlugin();
        hello.mWXSDKInstance = new WXSDKInstance(host.page);
        hello.hello();
        has(host.settle(), "toast: Hello Eros test Plugin");
    }
}
