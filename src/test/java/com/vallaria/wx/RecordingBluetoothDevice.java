package com.vallaria.wx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * A Bluetooth peer: keeps the sockets the app opens, so a run can read what the app sent and
 * make the peer answer, and reports the bond state changes that the app makes, which also add the
 * peer to, or remove it from, the default adapter's bonded devices.
 */
@Implements(BluetoothDevice.class)
public class RecordingBluetoothDevice extends ShadowBluetoothDevice {
    /** Each socket the app opened, with its peer's address. */
    public static final Map<BluetoothSocket, String> sockets = Collections.synchronizedMap(new LinkedHashMap<>());
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        sockets.put(socket, realDevice.getAddress());
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        int before = getBondState();
        return reportBondState(before, super.createBond());
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        int before = getBondState();
        boolean removed = super.removeBond();
        // a peer in pairing mode accepts a new bond after this one is removed
        setCreatedBond(removed);
        return reportBondState(before, removed);
    }

    private boolean reportBondState(int before, boolean result) {
        if (getBondState() != before) {
            setBonded(realDevice, getBondState() == BluetoothDevice.BOND_BONDED);
            Host.changes.add("bluetooth " + realDevice.getAddress() + " bond state: "
                    + (getBondState() == BluetoothDevice.BOND_BONDED ? "bonded" : "none"));
        }
        return result;
    }

    /** Adds the device to, or removes it from, the default adapter's bonded devices. */
    static void setBonded(BluetoothDevice device, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }
}
