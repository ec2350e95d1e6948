/*
 * Drives WCHUARTManager through its public jobs against UsbChip devices, which record each control
 * transfer as text, keep the bytes written to each port, and can feed data or status packets back.
 * Every test starts from a fresh singleton made and initialised in start(). stop() closes it and
 * puts back the static read timeout and debug flag, since those outlive a test. Chips are opened
 * through open(), which waits for the library's reader threads, so tests send to a chip only once
 * its readers wait. Main-looper work such as broadcasts runs only when idle() is called.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipModel;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import usbchip.UsbChip;

/** The USB serial library's jobs from WCHUARTManager against the stand-in chips, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs none of the app
public class UartJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by library callbacks on reader threads as well as on the main thread, hence the
     * synchronized list. Tests compare it whole, so order matters.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private WCHUARTManager manager;

    @Before
    public void start() {
        // Clearing the private singleton field makes getInstance build a new manager, so nothing
        // from an earlier test carries over.
        ReflectionHelpers.setStaticField(WCHUARTManager.class, "instance", null); // as in a new process
        manager = WCHUARTManager.getInstance();
        manager.init(app);
    }

    @After
    public void stop() {
        if (manager != null) {
            manager.close(app);
        }
        WCHUARTManager.setReadTimeout(0);
        WCHUARTManager.setDebug(false);
    }

    /** Plugs in a chip and opens it, then waits until the library's readers wait on every IN endpoint. */
    private UsbChip open(String kind) throws Exception {
        UsbChip chip = UsbChip.attach(app, kind);
        assertTrue(manager.openDevice(chip.device));
        until(chip::listening);
        return chip;
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, and returns quietly on timeout, leaving the
     * assertion that follows to fail.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls readData every 10 ms for about 3 s and stops at the first non-null result. It returns
     * null if nothing arrived, which the caller's assertArrayEquals then reports.
     */
    private byte[] readData(UsbChip chip, int port) throws Exception {
        byte[] data = null;
        for (int i = 0; i < 300 && data == null; i++) {
            Thread.sleep(10);
            data = manager.readData(chip.device, port);
        }
        return data;
    }

    /**
     * Records each plug, unplug and permission event with the device name, so a test can check
     * their order.
     */
    private final IUsbStateChange stateListener = new IUsbStateChange() {
        public void usbDeviceAttach(UsbDevice device) {
            events.add("attach " + device.getDeviceName());
        }

        public void usbDeviceDetach(UsbDevice device) {
            events.add("detach " + device.getDeviceName());
        }

        public void usbDevicePermission(UsbDevice device, boolean granted) {
            events.add("permission " + device.getDeviceName() + " " + granted);
        }
    };

    @Test
    public void enumDeviceFindsTheChipsAndAddedHardware() throws Exception {
        UsbChip ch340 = UsbChip.attach(app, UsbChip.CH340), ch342 = UsbChip.attach(app, UsbChip.CH342F);
        // IDs the library does not know: this device is never listed by enumDevice.
        UsbChip.attach(app, UsbChip.CH340, 0x0403, 0x6001, true); // another maker's IDs
        UsbChip added = UsbChip.attach(app, UsbChip.CH340, 0x1A86, 0x7001, true);
        assertEquals(Set.of(ch340.device, ch342.device), new HashSet<>(manager.enumDevice()));
        // addNewHardware takes the two IDs in the opposite order to attach. After it, the device
        // attached with them is listed too.
        WCHUARTManager.addNewHardware(0x7001, 0x1A86);
        assertEquals(Set.of(ch340.device, ch342.device, added.device), new HashSet<>(manager.enumDevice()));
    }

    @Test
    public void permissionAndPlugEventsReachTheStateListener() throws Exception {
        manager.setUsbStateListener(stateListener);
        // The final false leaves the device without permission, which the next openDevice turns
        // into NoPermissionException.
        UsbChip chip = UsbChip.attach(app, UsbChip.CH340, 0x1A86, 0x7523, false);
        // Delivers the attach broadcast, the first recorded event.
        idle();
        assertThrows(NoPermissionException.class, () -> manager.openDevice(chip.device));
        manager.requestPermission(app, chip.device);
        // the request's intent names this app, so no other app can take or alter it
        assertNotNull(PendingIntent.getBroadcast(app, 110, new Intent("cn.zenmerel.uartlib.permission").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // the user allows it: Android grants it and sends the library's permission broadcast
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(chip.device, true);
        // The library learns the user's answer only from this broadcast. idle() below delivers it,
        // and the listener records the grant.
        app.sendBroadcast(new Intent("cn.zenmerel.uartlib.permission").putExtra(UsbManager.EXTRA_DEVICE, chip.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(manager.openDevice(chip.device));
        until(chip::listening);
        chip.detach(app);
        idle();
        // After detach and idle, the chip is no longer connected, and the listener saw exactly
        // three events, in plug, permission, unplug order.
        assertFalse(manager.isConnected(chip.device));
        String name = chip.device.getDeviceName();
        assertEquals(List.of("attach " + name, "permission " + name + " true", "detach " + name), events);
    }

    @Test
    public void openDeviceProbesAndDescribesTheChip() throws Exception {
        // Opening a CH340 sends eight control transfers, and a CH342F only one. The exact text and
        // order of each is compared.
        UsbChip ch340 = open(UsbChip.CH340), ch342 = open(UsbChip.CH342F);
        assertEquals(List.of("C0 5F 0000 0000", "C0 5F 0000 0000", "40 A1 0000 0000", "40 9A 1312 D982", "40 9A 0F2C 0007",
                "C0 95 2518 0000", "40 9A 2727 0000", "C0 95 0706 0000"), ch340.control);
        assertEquals(List.of("C0 5F 0000 0000"), ch342.control);
        assertTrue(manager.isConnected(ch340.device));
        assertEquals(Set.of(ch340.device, ch342.device), new HashSet<>(manager.getConnectedDevices()));
        // The CH340 is reported as CHIP_CH341 with one serial port, and the CH342F as its own
        // model with two.
        assertEquals(ChipModel.CHIP_CH341, manager.getChipType(ch340.device));
        assertEquals(1, manager.getSerialCount(ch340.device));
        assertEquals(ChipModel.CHIP_CH342F, manager.getChipType(ch342.device));
        assertEquals(2, manager.getSerialCount(ch342.device));
    }

    @Test
    public void serialSettingsGoToTheChipAsControlWrites() throws Exception {
        UsbChip ch340 = open(UsbChip.CH340), ch342 = open(UsbChip.CH342F);
        // Clearing the records of the open sequence leaves only the writes made by the settings
        // below.
        ch340.control.clear();
        ch342.control.clear();
        assertTrue(manager.setSerialParameter(ch340.device, 0, 115200, 8, 1, 0, false));
        assertEquals(List.of("40 A1 C39C CC83", "40 9A 2727 0000"), ch340.control);
        assertTrue(manager.setSerialParameter(ch342.device, 1, 115200, 8, 1, 0, false));
        assertEquals(List.of("40 A2 C38C CC03", "40 A5 FFFF 0000"), ch342.control);
        // Port 1 does not exist on the one-port CH340, so the call throws instead of writing.
        assertThrows(ChipException.class, () -> manager.setSerialParameter(ch340.device, 1, 115200, 8, 1, 0, false));
    }

    @Test
    public void writeDataGoesToThePortsOutEndpoint() throws Exception {
        UsbChip chip = open(UsbChip.CH342F);
        byte[] data = new byte[101];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Offset 1 and length 100 send data[1] through data[100], and the returned count is all
        // 100 bytes. Port 0's stream stays empty.
        assertEquals(100, manager.writeData(chip.device, 1, data, 1, 100)); // 64 bytes a packet
        assertArrayEquals(Arrays.copyOfRange(data, 1, 101), chip.sent[1].toByteArray());
        assertEquals(0, chip.sent[0].size());
        // Port 2 is past the CH342F's two ports, 0 and 1.
        assertThrows(ChipException.class, () -> manager.writeData(chip.device, 2, data, 0, 1));

        UsbChip ch347 = open(UsbChip.CH347T); // each packet is led by the length of its data
        assertEquals(3, manager.writeData(ch347.device, 0, data, 1, 3));
        // The first five bytes sent are the length 3 as the two bytes 3 and 0, then data[1] to
        // data[3], which are 1, 2, 3.
        assertArrayEquals(new byte[] {3, 0, 1, 2, 3}, Arrays.copyOf(ch347.sent[0].toByteArray(), 5));
    }

    @Test
    public void bytesFromTheChipReachThePortsCallbackOrReadData() throws Exception {
        UsbChip chip = open(UsbChip.CH342F);
        // Each delivery becomes one event holding the port and the bytes received.
        manager.registerDataCallback(chip.device, (port, buffer, length) -> events.add(port + " " + Arrays.toString(Arrays.copyOf(buffer, length))));
        chip.send(1, (byte) 0x0A, (byte) 0x80);
        until(() -> !events.isEmpty());
        // 0x0A and 0x80 print as the signed bytes 10 and -128.
        assertEquals(List.of("1 [10, -128]"), events);
        // With no callback, received bytes are kept for readData instead, so events stays at one
        // entry.
        manager.removeDataCallback(chip.device);
        chip.send(0, "hi".getBytes());
        assertArrayEquals("hi".getBytes(), readData(chip, 0));
        assertEquals(1, events.size());

        manager.disconnect(chip.device);
        // The timeout is static, and stop() sets it back to 0 for the next test.
        WCHUARTManager.setReadTimeout(20); // the readers poll with bulk reads instead of queued requests
        UsbChip ch340 = open(UsbChip.CH340);
        ch340.send(0, "ok".getBytes());
        assertArrayEquals("ok".getBytes(), readData(ch340, 0));
        UsbChip ch347 = open(UsbChip.CH347T);
        ch347.send(0, (byte) 2, (byte) 0, (byte) 'o', (byte) 'k'); // the length of the data leads it
        // Only the two data bytes come back; the leading length is not part of the data.
        assertArrayEquals("ok".getBytes(), readData(ch347, 0));
    }

    @Test
    public void modemLinesStatusPacketsAndErrorCounts() throws Exception {
        UsbChip ch340 = open(UsbChip.CH340), ch342 = open(UsbChip.CH342F);
        ch340.control.clear();
        ch342.control.clear();
        // DTR and RTS each make one control transfer. Each of the two setBreak calls, on then off,
        // makes two, for six in all on the CH340.
        assertTrue(manager.setDTR(ch340.device, 0, true));
        assertTrue(manager.setRTS(ch340.device, 0, true));
        assertTrue(manager.setBreak(ch340.device, 0, true));
        assertTrue(manager.setBreak(ch340.device, 0, false));
        assertEquals(List.of("40 A4 FFDF 0000", "40 A4 FF9F 0000", "C0 95 1805 0000", "40 9A 1805 0000",
                "C0 95 1805 0000", "40 9A 1805 4001"), ch340.control);
        assertTrue(manager.setDTR(ch342.device, 1, true));
        assertTrue(manager.setBreak(ch342.device, 1, true));
        // The CH342F takes one control transfer for each of these on port 1.
        assertEquals(List.of("40 A5 FFDF 0000", "40 A8 0000 0080"), ch342.control);
        // Port 1 is out of range on the one-port CH340.
        assertThrows(ChipException.class, () -> manager.setDTR(ch340.device, 1, true));

        IModemStatus listener = new IModemStatus() {
            public void onFrameError(int port) {
                events.add("frame " + port);
            }

            public void onOverrunError(int port) {
                events.add("overrun " + port);
            }

            public void onParityError(int port) {
                events.add("parity " + port);
            }

            public void onStatusChanged(int port, boolean dcd, boolean dsr, boolean cts, boolean ring) {
                events.add(String.format("lines %d DCD %b DSR %b CTS %b RI %b", port, dcd, dsr, cts, ring));
            }
        };
        // From here on, line changes and serial errors on the CH340 reach this listener.
        // querySerialErrorCount counts the errors per port.
        manager.registerModemStatusCallback(ch340.device, listener);
        ch340.status(0, (byte) 0x08, (byte) 0, (byte) 0xF6, (byte) 0); // lines in byte 2, active low: DCD and CTS
        ch340.status(0, (byte) 0x44, (byte) 0, (byte) 0xF6, (byte) 0); // a frame error
        // Waits for both packets to be handled: one line change, then one frame error, in the
        // order sent.
        until(() -> events.size() == 2);
        assertEquals(List.of("lines 0 DCD true DSR false CTS true RI false", "frame 0"), events);
        assertEquals(1, manager.querySerialErrorCount(ch340.device, 0, SerialErrorType.FRAME));
        // Parity stays at zero, since only a frame error was raised.
        assertEquals(0, manager.querySerialErrorCount(ch340.device, 0, SerialErrorType.PARITY));

        UsbChip ch344 = open(UsbChip.CH344L); // its status packets start with 0, the code in byte 1
        manager.registerModemStatusCallback(ch344.device, listener);
        ch344.status(2, (byte) 0x01, (byte) 0x08, (byte) 0, (byte) 0xF6); // not a status packet
        ch344.status(2, (byte) 0x00, (byte) 0x44, (byte) 0, (byte) 0);
        until(() -> events.size() > 2);
        // Only frame 2 follows, so the packet led by 1 raised nothing.
        assertEquals(List.of("frame 2"), events.subList(2, events.size()));
        assertEquals(1, manager.querySerialErrorCount(ch344.device, 2, SerialErrorType.FRAME));
    }

    @Test
    public void gpioPinsAreSetAndReadOnTheGpioChipOnly() throws Exception {
        UsbChip chip = open(UsbChip.CH9102F);
        assertEquals(ChipModel.CHIP_CH9102F, manager.getChipType(chip.device));
        assertTrue(manager.isSupportGPIOFeature(chip.device));
        assertEquals(5, manager.queryGPIOCount(chip.device));
        assertFalse(manager.queryGPIOStatus(chip.device, 3).enabled);
        // Pin 3 starts disabled, so setting its value throws GPIOException until enableGPIO makes
        // it an output.
        assertThrows(GPIOException.class, () -> manager.setGPIOVal(chip.device, 3, GPIO_VALUE.HIGH));
        assertTrue(manager.enableGPIO(chip.device, 3, true, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOVal(chip.device, 3, GPIO_VALUE.HIGH));
        assertEquals(GPIO_VALUE.HIGH, manager.getGPIOVal(chip.device, 3));
        // The list holds every pin by index, so index 3 is the pin just set.
        List<GPIO_Status> pins = manager.queryAllGPIOStatus(chip.device);
        assertEquals(5, pins.size());
        assertTrue(pins.get(3).enabled);
        assertEquals(GPIO_DIR.OUT, pins.get(3).dir);
        assertEquals(GPIO_VALUE.HIGH, pins.get(3).value);

        UsbChip ch340 = open(UsbChip.CH340), ch342 = open(UsbChip.CH342F);
        // Chips without GPIO refuse these calls; for the CH342F the message is checked too.
        assertThrows(Exception.class, () -> manager.enableGPIO(ch340.device, 0, true, GPIO_DIR.OUT));
        assertFalse(manager.isSupportGPIOFeature(ch342.device));
        assertEquals("Not support GPIO!", assertThrows(Exception.class, () -> manager.getGPIOVal(ch342.device, 0)).getMessage());
    }

    @Test
    public void disconnectAndCloseReleaseTheChips() throws Exception {
        UsbChip ch340 = open(UsbChip.CH340), ch342 = open(UsbChip.CH342F);
        // Nothing is logged under the manager's tag while debug is off, and the check after
        // disconnect shows logging once it is on.
        assertTrue(ShadowLog.getLogsForTag("WCHUARTManager").isEmpty());
        WCHUARTManager.setDebug(true);
        assertTrue(manager.setDTR(ch342.device, 0, true));
        ch342.control.clear();
        // DTR was raised on port 0 first, so disconnect must reset the port, as the list below
        // records.
        manager.disconnect(ch342.device);
        // a port with a line raised is reset first: DTR, RTS, then 115200 8N1
        assertEquals(List.of("40 A4 FFFF 0000", "40 A4 FFFF 0000", "40 A1 C38C CC03", "40 A4 FFFF 0000"), ch342.control);
        assertFalse(manager.isConnected(ch342.device));
        assertFalse(ch342.listening());
        // A disconnected chip refuses writes with UartLibException.
        assertThrows(UartLibException.class, () -> manager.writeData(ch342.device, 0, new byte[1], 0, 1));
        assertFalse(ShadowLog.getLogsForTag("WCHUARTManager").isEmpty());

        // These broadcasts are delivered before a listener is set, so they add no events.
        idle(); // the attach broadcasts of both chips
        manager.init(app); // again, as a module that retries its open does
        manager.setUsbStateListener(stateListener);
        // close has to undo both init calls, or the attach below would still reach the listener.
        manager.close(app);
        assertTrue(manager.getConnectedDevices().isEmpty());
        assertFalse(ch340.listening());
        // Set to null so that stop() does not close a second time.
        manager = null;
        UsbChip.attach(app, UsbChip.CH340);
        idle();
        assertTrue("no receiver is left", events.isEmpty());
    }
}
