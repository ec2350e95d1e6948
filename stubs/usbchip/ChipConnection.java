package usbchip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host's connection to a WCH USB serial chip (the chip can't be had here):
 * transfers go to the UsbChip that was plugged in; requestWait returns each request as the chip
 * completes or cancels it, and null once the connection is closed.
 */
@Implements(UsbDeviceConnection.class)
public class ChipConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private final Queue<UsbRequest> completed = new ArrayDeque<>();
    private boolean closed;

    UsbChip chip() {
        return UsbChip.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return chip().control(type, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return chip().bulk(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return chip().bulk(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected synchronized UsbRequest requestWait() {
        while (completed.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return completed.poll();
    }

    @Implementation
    protected void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        chip().closed();
    }

    synchronized void complete(UsbRequest request) {
        completed.add(request);
        notifyAll();
    }
}
