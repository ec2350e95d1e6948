package usbchip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for a WCH USB serial chip, a device that can't be had here: a CH340 (one port), a
 * CH342F (two ports), a CH344L (four ports), a CH347T (one port, whose data goes in frames led by a
 * two-byte length) or a CH9102F (one port, with GPIO), plugged into Robolectric's UsbManager.
 * Through ChipConnection and ChipRequest it answers the control transfers a driver sends (version
 * probe 0x5F; register pairs written with 0x9A and read back with 0x95; on the CH9102F the GPIO
 * registers, read with 0xAD/0xA9 and written with 0xAA/0xAB/0xAC), keeps what is written to each
 * port's bulk OUT endpoint, and hands bytes it is given to a port's bulk IN or interrupt IN
 * endpoint, one packet of at most the endpoint's size per read, as the chip does.
 */
public class UsbChip {
    public static final String CH340 = "ch340", CH342F = "ch342f", CH344L = "ch344l", CH347T = "ch347t", CH9102F = "ch9102f";
    private static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK, INT = UsbConstants.USB_ENDPOINT_XFER_INT;
    /** Every chip plugged in, oldest first. */
    public static final List<UsbChip> attached = Collections.synchronizedList(new ArrayList<>());
    private static int plugged;

    public final String kind;
    public final UsbDevice device;
    /** Each control transfer, "type request value index" in hex, in order. */
    public final List<String> control = Collections.synchronizedList(new ArrayList<>());
    /** What each port's bulk OUT endpoint was sent. */
    public final ByteArrayOutputStream[] sent;
    /** Per port: bulk IN, bulk OUT, interrupt IN. */
    private final UsbEndpoint[][] endpoints;
    private final byte[] version;
    private final byte[] registers = new byte[256];
    /** GPIO enable A, B, C, direction A, B, C, level A, B, C; null on a chip without GPIO. */
    private final byte[] gpio;
    private final Map<UsbEndpoint, Queue<byte[]>> toHost = new HashMap<>();
    private final Map<UsbEndpoint, UsbRequest> queued = new HashMap<>();
    private final Set<UsbEndpoint> listened = new HashSet<>();

    private UsbChip(String kind, int vendorId, int productId) {
        if (!List.of(CH340, CH342F, CH344L, CH347T, CH9102F).contains(kind)) {
            throw new IllegalArgumentException("no stand-in chip " + kind);
        }
        this.kind = kind;
        int ports = kind.equals(CH342F) ? 2 : kind.equals(CH344L) ? 4 : 1;
        // the version probe's reply: a first byte below 0x40 is a CH340/CH341; else, in two bytes, the
        // second names the chip, 0x48 a CH342F, 0xC0 a CH344L, and 0x08 one that the GPIO read 0xA9
        // names (E0 B7 40: a CH9102F); in three, the third's family bits 0x18 name a CH347T
        version = kind.equals(CH340) ? new byte[] {0x30, 0x00} : kind.equals(CH347T) ? new byte[] {0x42, 0x00, 0x18}
                : new byte[] {0x42, (byte) (kind.equals(CH342F) ? 0x48 : kind.equals(CH344L) ? 0xC0 : 0x08)};
        gpio = kind.equals(CH9102F) ? new byte[] {0, 0, 0, (byte) 0xE0, (byte) 0xB7, 0x40, 0, 0, 0} : null;
        sent = new ByteArrayOutputStream[ports];
        endpoints = new UsbEndpoint[ports][];
        List<UsbInterface> interfaces = new ArrayList<>();
        for (int p = 0; p < ports; p++) {
            int size = kind.equals(CH340) ? 32 : 64;
            endpoints[p] = new UsbEndpoint[] {new UsbEndpoint(0x80 | (2 * p + 2), BULK, size, 0),
                    new UsbEndpoint(2 * p + 2, BULK, size, 0), new UsbEndpoint(0x80 | (2 * p + 1), INT, 8, 1)};
            sent[p] = new ByteArrayOutputStream();
            if (kind.equals(CH340)) { // one interface holds all three endpoints
                interfaces.add(usbInterface(0, endpoints[p]));
            } else { // a pair of interfaces a port: status, then data
                interfaces.add(usbInterface(2 * p, endpoints[p][2]));
                interfaces.add(usbInterface(2 * p + 1, endpoints[p][0], endpoints[p][1]));
            }
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 49);
        configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++plugged), vendorId, productId,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "wch.cn", kind.toUpperCase(), "2.64",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
    }

    private static UsbInterface usbInterface(int id, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Plugs in a chip with its own IDs, VID 0x1A86 and PID 0x7523, 0x55D2, 0x55D5, 0x55DB or 0x55D4, permission given. */
    public static UsbChip attach(Context context, String kind) {
        int productId = kind.equals(CH340) ? 0x7523 : kind.equals(CH342F) ? 0x55D2 : kind.equals(CH344L) ? 0x55D5 : kind.equals(CH347T) ? 0x55DB : 0x55D4;
        return attach(context, kind, 0x1A86, productId, true);
    }

    /** Plugs in a chip under the given IDs; Android then broadcasts the attach. */
    public static UsbChip attach(Context context, String kind, int vendorId, int productId, boolean permission) {
        UsbChip chip = new UsbChip(kind, vendorId, productId);
        attached.add(chip);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(chip.device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, chip.device));
        return chip;
    }

    /** Unplugs the chip; Android then broadcasts the detach. */
    public void detach(Context context) {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static UsbChip of(UsbDevice device) {
        synchronized (attached) {
            for (UsbChip chip : attached) {
                if (chip.device.equals(device)) {
                    return chip;
                }
            }
        }
        return null;
    }

    /** The chip sends bytes to the host on a port's bulk IN endpoint. */
    public void send(int port, byte... bytes) {
        toHost(endpoints[port][0], bytes);
    }

    /** The chip sends a status packet on a port's interrupt IN endpoint. */
    public void status(int port, byte... bytes) {
        toHost(endpoints[port][2], bytes);
    }

    /** Whether the host reads every IN endpoint: a request queued, or a bulk read made, on each. */
    public synchronized boolean listening() {
        return listened.size() == 2 * endpoints.length;
    }

    private synchronized void toHost(UsbEndpoint endpoint, byte[] bytes) {
        for (int i = 0; i < bytes.length; i += endpoint.getMaxPacketSize()) {
            packets(endpoint).add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + endpoint.getMaxPacketSize())));
        }
        deliver(endpoint);
        notifyAll();
    }

    private Queue<byte[]> packets(UsbEndpoint endpoint) {
        return toHost.computeIfAbsent(endpoint, e -> new ArrayDeque<>());
    }

    /** A queued read completes with the next packet: short packets end a transfer on this chip. */
    private void deliver(UsbEndpoint endpoint) {
        UsbRequest request = queued.get(endpoint);
        if (request != null && !packets(endpoint).isEmpty()) {
            queued.remove(endpoint);
            ChipRequest read = Shadow.extract(request);
            read.buffer.put(packets(endpoint).poll());
            ((ChipConnection) Shadow.extract(read.connection)).complete(request);
        }
    }

    synchronized void queue(UsbRequest request) {
        queued.put(request.getEndpoint(), request);
        listened.add(request.getEndpoint());
        deliver(request.getEndpoint());
    }

    /** A cancelled request that was still waiting completes, empty. */
    synchronized boolean cancel(UsbRequest request) {
        boolean waiting = queued.remove(request.getEndpoint(), request);
        if (waiting) {
            ((ChipConnection) Shadow.extract(((ChipRequest) Shadow.extract(request)).connection)).complete(request);
        }
        return waiting;
    }

    synchronized void closed() {
        listened.clear();
    }

    synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int p = 0; p < endpoints.length; p++) {
                if (endpoints[p][1] == endpoint) {
                    sent[p].write(buffer, offset, length);
                }
            }
            return length;
        }
        listened.add(endpoint);
        long end = System.currentTimeMillis() + (timeout > 0 ? timeout : Integer.MAX_VALUE);
        try {
            while (packets(endpoint).isEmpty() && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            return -1;
        }
        byte[] packet = packets(endpoint).poll();
        if (packet == null) {
            return -1; // timed out
        }
        int n = Math.min(length, packet.length);
        System.arraycopy(packet, 0, buffer, offset, n);
        return n;
    }

    /** Requests and values arrive unmasked from the drivers; Android sends only their low 8 and 16 bits. */
    synchronized int control(int type, int request, int value, int index, byte[] buffer, int length) {
        request &= 0xFF;
        value &= 0xFFFF;
        index &= 0xFFFF;
        control.add(String.format("%02X %02X %04X %04X", type & 0xFF, request, value, index));
        byte[] reply = null;
        if ((type & UsbConstants.USB_DIR_IN) == 0) {
            if (request == 0x9A) { // write a register pair: the two addresses in value, their bytes in index
                registers[value & 0xFF] = (byte) index;
                registers[value >> 8] = (byte) (index >> 8);
            } else if (gpio != null && request == 0xAA) { // enable (low) and direction (high) of A, then B
                gpio[0] = (byte) value;
                gpio[3] = (byte) (value >> 8);
                gpio[1] = (byte) index;
                gpio[4] = (byte) (index >> 8);
            } else if (gpio != null && request == 0xAB) { // levels (high) of A, then B, where the mask (low) is set
                gpio[6] = (byte) (gpio[6] & ~value | (value >> 8) & value);
                gpio[7] = (byte) (gpio[7] & ~index | (index >> 8) & index);
            } else if (gpio != null && request == 0xAC) { // C: direction (low) and levels (high), enable in index
                gpio[5] = (byte) value;
                gpio[8] = (byte) (value >> 8);
                gpio[2] = (byte) index;
            }
            return 0;
        } else if (request == 0x5F) {
            reply = version;
        } else if (request == 0x95) {
            reply = new byte[] {registers[value & 0xFF], registers[value >> 8]};
        } else if (gpio != null && request == 0xAD) {
            reply = Arrays.copyOfRange(gpio, 0, 3);
        } else if (gpio != null && request == 0xA9) {
            reply = Arrays.copyOfRange(gpio, 3, 9);
        }
        if (reply == null) {
            return -1; // the chip stalls a request it doesn't know
        }
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }
}
