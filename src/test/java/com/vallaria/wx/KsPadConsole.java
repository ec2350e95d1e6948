/*
 * Runs the app under Robolectric and drives it from a script: the file named by the system
 * property calls is read, a Host is built on the url property (or the default page), with the
 * second display only if some line is exactly @display, and then each remaining line is run in
 * order and printed with the events it produced. Lines beginning with @ act on the simulated world
 * (waiting, Weex entry points, Bluetooth peers, USB chips), and any other line is a KsPad call
 * whose arguments follow as a JSON array. One failing line, such as a bad number or an exception
 * from a call, ends the whole run.
 */
package com.vallaria.wx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import cn.zenmerel.uartlib.util.HexUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import usbchip.UsbChip;
import utils.MusicPlugin;
import utils.NativePlugin;
import utils.SerialPortUtils;

/**
 * The start: runs the app under Robolectric and calls KsPad from the file named by -Dcalls, one
 * call a line, printing what came back after each. See the README for the lines it takes.
 */
@RunWith(RobolectricTestRunner.class)
public class KsPadConsole {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8);
        // Every line is read before the host is built, so @display takes effect wherever it
        // appears in the file.
        Host host = new Host(System.getProperty("url", "file:///sdcard/kspad/index.html"), lines.contains("@display"));
        // The events of the app's own start are printed first, under the label start, before any
        // scripted line runs.
        print("start", host.settle());
        for (String line : lines) {
            // The line is split into at most three words, so the third keeps its spaces:
            // "@bt-bonded 00:11:22:33:44:55 My Printer" gives the name "My Printer".
            String[] words = line.trim().split("\\s+", 3);
            // A # only marks a comment in the first column, because startsWith is tested on the
            // untrimmed line; @display is skipped here because it was already used when the host
            // was built.
            if (line.trim().isEmpty() || line.startsWith("#") || line.equals("@display")) {
                continue;
            }
            List<String> events;
            switch (words[0]) {
                case "@wait":
                    events = host.waitFor(Long.parseLong(words[1]));
                    break;
                case "@weex":
                    events = weex(host, words[1]);
                    break;
                case "@bt-on":
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                    events = host.settle();
                    break;
                case "@bt-bonded":
                    // The device is built as bonded and then added to the default adapter's bonded
                    // set, so a later getDevices lists it under the name given.
                    RecordingBluetoothDevice.setBonded(device(words[1], words[2], BluetoothDevice.BOND_BONDED), true);
                    events = host.settle();
                    break;
                case "@bt-found":
                    // A peer found by a scan reaches the app as an ACTION_FOUND broadcast carrying
                    // a device that is not bonded.
                    host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device(words[1], words[2], BluetoothDevice.BOND_NONE)));
                    events = host.settle();
                    break;
                case "@bt-reply":
                    // The reply text goes to the input stream of every socket the app opened to
                    // that address, so the app reads it as the peer's answer; if no socket
                    // matches, nothing is written and only settling happens.
                    for (Map.Entry<BluetoothSocket, String> socket : RecordingBluetoothDevice.sockets.entrySet()) {
                        if (socket.getValue().equals(words[1])) {
                            ((ShadowBluetoothSocket) Shadow.extract(socket.getKey())).getInputStreamFeeder()
                                    .write(words[2].getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    events = host.settle();
                    break;
                case "@usb-attach":
                    UsbChip.attach(host.app, words[1]);
                    events = host.settle();
                    break;
                case "@usb-send":
                    // The chip attached last receives the bytes; with no @usb-attach before this
                    // line the list is empty and get throws. words[2] is hex, so "0A80" is sent as
                    // the two bytes 0x0A and 0x80.
                    UsbChip.attached.get(UsbChip.attached.size() - 1)
                            .send(Integer.parseInt(words[1]), HexUtils.hexStringToBytes(words[2]));
                    // Unlike the other lines this waits a fixed 300 instead of settling.
                    events = host.waitFor(300);
                    break;
                default:
                    // The text after the method name is parsed as a JSON array, so `hello
                    // ["{}","cb"]` calls hello with "{}" and "cb"; a line with only a name gets
                    // "[]" and so no arguments.
                    JSONArray args = new JSONArray(words.length > 1 ? line.trim().substring(words[0].length()) : "[]");
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) {
                        // The values keep their JSON types: in `play [0]` the 0 is passed as an
                        // Integer, not a String.
                        values[i] = args.get(i);
                    }
                    events = host.call(words[0], values);
                    break;
            }
            print(line, events);
        }
    }

    /** A Weex-only entry point, called as the Weex engine would. */
    private static List<String> weex(Host host, String method) {
        List<String> answers = new ArrayList<>();
        try {
            weex(host, method, answers);
        } catch (RuntimeException e) {
            answers.add("threw: " + e);
        }
        List<String> events = host.settle();
        events.addAll(answers);
        return events;
    }

    private static void weex(Host host, String method, List<String> answers) {
        switch (method) {
            case "goDemo":
                new NativePlugin().goDemo();
                break;
            case "hello":
                SerialPortUtils.CardPlugin plugin = new SerialPortUtils.CardPlugin();
                // The plugin needs a WXSDKInstance made on the host's page before hello is called.
                plugin.mWXSDKInstance = new WXSDKInstance(host.page);
                plugin.hello();
                break;
            case "currentInfo":
                // Both callback paths record the data, so the answer is printed whether the plugin
                // calls back once or keeps the callback alive.
                new MusicPlugin().currentInfo(new JSCallback() {
                    @Override
                    public void invoke(Object data) {
                        answers.add("weex callback: " + data);
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        invoke(data);
                    }
                });
                break;
            default:
                // An unknown name is reported as an answer and nothing is called.
                answers.add("no Weex method " + method);
        }
    }

    /**
     * Builds a named peer with the given bond state; the address must be one the adapter accepts,
     * or getRemoteDevice throws.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(bondState);
        // a peer that is found or bonded is in pairing mode: it accepts a bond
        shadow.setCreatedBond(true);
        return device;
    }

    /**
     * Prints the scripted line after "> " and then each event indented on its own line, in the
     * order the list holds them.
     */
    private static void print(String line, List<String> events) {
        System.out.println("> " + line);
        for (String event : events) {
            System.out.println("  " + event);
        }
    }
}
