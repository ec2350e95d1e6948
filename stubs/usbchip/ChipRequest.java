package usbchip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host's asynchronous reads from a WCH USB serial chip (the chip can't be had
 * here): a queued request waits at the UsbChip until the chip sends a packet on its endpoint.
 */
@Implements(UsbRequest.class)
public class ChipRequest {
    @RealObject
    private UsbRequest realRequest;
    UsbDeviceConnection connection;
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        chip().queue(realRequest);
        return true;
    }

    @Implementation
    protected boolean cancel() {
        return chip().cancel(realRequest);
    }

    @Implementation
    protected void close() {
    }

    private UsbChip chip() {
        return ((ChipConnection) Shadow.extract(connection)).chip();
    }
}
