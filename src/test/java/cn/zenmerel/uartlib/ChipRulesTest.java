package cn.zenmerel.uartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.chip.ChipInfoFactory;
import cn.zenmerel.uartlib.chipImpl.ch34x.Ch340Chip;
import cn.zenmerel.uartlib.chipImpl.type.ChipInfoBuilder;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.KnownDeviceRegistry;

/** Rules of the USB serial library that the jobs rest on, without a device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the library needs none of the app
public class ChipRulesTest {
    private static final int BULK = 2, INT = 3, IN = 0x80;

    private static UsbInterface iface(int id, UsbEndpoint... eps) {
        UsbInterface i = new UsbInterface(id, 0, "if" + id, 0xFF, 0, 0);
        i.setEndpoints(eps);
        return i;
    }

    private static UsbDevice device(int pid, UsbInterface... ifs) {
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(ifs);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, pid, 0xFF, 0, 0, "WCH", "chip", "1",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    public String getSerial(String packageName) { return "1"; }
                    public IBinder asBinder() { return null; }
                });
    }

    @Test
    public void chipInfoIsBuiltPerPortFromTheInterfaces() {
        UsbEndpoint intIn = new UsbEndpoint(IN | 1, INT, 8, 1), bulkIn = new UsbEndpoint(IN | 2, BULK, 32, 0),
                bulkOut = new UsbEndpoint(2, BULK, 32, 0);
        ChipInfo ch340 = ChipInfoBuilder.buildChipInfo(device(0x7523, iface(0, bulkIn, bulkOut, intIn)), ChipType2.CHIP_CH341);
        assertEquals(1, ch340.getSerialCount());
        assertSame(bulkIn, ch340.getEndpointGroups().get(0).getBulkInEndpoint());
        assertSame(bulkOut, ch340.getEndpointGroups().get(0).getBulkOutEndpoint());
        assertTrue(ChipInfoFactory.containsInEndpoint(ch340, intIn));
        assertFalse(ChipInfoFactory.containsInEndpoint(ch340, bulkIn));

        UsbEndpoint in1 = new UsbEndpoint(IN | 4, BULK, 64, 0), out1 = new UsbEndpoint(4, BULK, 64, 0);
        UsbInterface[] ch342Ifs = {iface(0, new UsbEndpoint(IN | 3, INT, 16, 1)), iface(1, bulkIn, bulkOut),
                iface(2, new UsbEndpoint(IN | 5, INT, 16, 1)), iface(3, in1, out1)};
        ChipInfo ch342 = ChipInfoBuilder.buildChipInfo(device(0x55D2, ch342Ifs), ChipType2.CHIP_CH342F);
        assertEquals(2, ch342.getSerialCount());
        assertSame(out1, ch342.getEndpointGroups().get(1).getBulkOutEndpoint());
        assertEquals(1, ChipInfoFactory.findInterfaceNumber(ch342, in1));
        assertEquals(0, ChipInfoFactory.findInterfaceNumber(ch342, bulkOut));

        ch342Ifs[3] = iface(3, in1);
        assertNull("a port without its bulk OUT endpoint", ChipInfoBuilder.buildChipInfo(device(0x55D2, ch342Ifs), ChipType2.CHIP_CH342F));
    }

    @Test
    public void ch340EncodesLineSettingsInTwoControlWrites() {
        UsbDevice dev = device(0x7523, iface(0, new UsbEndpoint(IN | 2, BULK, 32, 0), new UsbEndpoint(2, BULK, 32, 0),
                new UsbEndpoint(IN | 1, INT, 8, 1)));
        final List<String> sent = new ArrayList<>();
        UsbDeviceConnection conn = new UsbDeviceConnection(dev) {
            @Override
            public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
                sent.add(String.format("%02X %02X %04X %04X", type, request & 0xFF, value & 0xFFFF, index & 0xFFFF));
                return length;
            }
        };
        Ch340Chip chip = new Ch340Chip();
        chip.bindChip(ChipInfoBuilder.buildChipInfo(dev, ChipType2.CHIP_CH341));

        assertTrue(chip.setSerialConfig(conn, dev, 0, 115200, 8, 1, 0, false));
        assertTrue(chip.setSerialConfig(conn, dev, 0, 9600, 7, 2, 2, false));
        assertEquals(Arrays.asList("40 A1 C39C CC83", "40 9A 2727 0000", "40 A1 DE9C B282", "40 9A 2727 0000"), sent);
        assertFalse("the CH340 has one port", chip.setSerialConfig(conn, dev, 1, 115200, 8, 1, 0, false));
        assertEquals(4, sent.size());
    }

    @Test
    public void addedHardwareIsFoundByVendorAndProduct() {
        assertFalse(KnownDeviceRegistry.isKnownDevice(0x1A86, 0x1234));
        WCHUARTManager.addNewHardware(0x1234, 0x1A86);
        assertTrue(KnownDeviceRegistry.isKnownDevice(0x1A86, 0x1234));
    }
}
