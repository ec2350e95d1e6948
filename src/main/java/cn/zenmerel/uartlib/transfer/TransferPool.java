/*
 * Declares lookups of the UsbRequest and ByteBuffer kept for an endpoint, registration of an
 * endpoint on a connection, and requeueing of an endpoint.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface TransferPool {

    UsbRequest getRequest(@NonNull UsbEndpoint endpoint);

    ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint);

    void registerEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint);

    void requeue(@NonNull UsbEndpoint endpoint);

}
