/*
 * Singleton pool that gives each registered endpoint an array of requestCount UsbRequests, each
 * paired with its own ByteBuffer of the endpoint's max packet size. getRequest, requeue and
 * getBuffer all go through a per-endpoint index that registerEndpoint sets to 0, so they act on
 * the request at that index. Requeueing clears the paired buffer and queues it for its full
 * capacity.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MultiRequestManager implements TransferPool {
    /**
     * Holds the requests per endpoint, the current index per endpoint, and the buffer paired with
     * each request; lookups go through the three maps in that order.
     */
    private HashMap<UsbEndpoint, UsbRequest[]> requestsByEndpoint = new HashMap<>();
    private HashMap<UsbEndpoint, Integer> indexByEndpoint = new HashMap<>();
    private HashMap<UsbRequest, ByteBuffer> bufferByRequest = new HashMap<>();
    private static volatile MultiRequestManager instance;
    private int requestCount = 16;
    public static MultiRequestManager getInstance() {
        if (instance == null) {
            synchronized (MultiRequestManager.class) {
                if (instance == null) {
                    instance = new MultiRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 for an endpoint that was never registered.
     */
    private int currentIndex(@NonNull UsbEndpoint endpoint) {
        Integer i = indexByEndpoint.get(endpoint);
        return (i == null) ? -1 : i;
    }

    @Override
    public UsbRequest getRequest(@NonNull UsbEndpoint endpoint) {
        int index = currentIndex(endpoint);
        if (index < 0) {
            return null;
        }
        UsbRequest[] requests = requestsByEndpoint.get(endpoint);
        if (requests != null && requests.length > index) {
            return requests[index];
        }
        return null;
    }

    @Override
    public void registerEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        int requestLength = endpoint.getMaxPacketSize();
        UsbRequest[] requests = new UsbRequest[requestCount];
        for (int i = 0; i < requestCount; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(requestLength);
            UsbRequest r = new UsbRequest();
            r.initialize(connection, endpoint);
            bufferByRequest.put(r, buffer);
            requests[i]=r;
        }
        requestsByEndpoint.put(endpoint, requests);
        indexByEndpoint.put(endpoint, 0);
        requeue(endpoint);
    }

    @Override
    public void requeue(@NonNull UsbEndpoint endpoint) {
        UsbRequest r = getRequest(endpoint);
        if (r != null) {
            ByteBuffer buffer = bufferByRequest.get(r);
            if (buffer != null) {
                buffer.clear();
                r.queue(buffer,buffer.capacity());
            }
        }
    }

    @Override
    public ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint) {
        UsbRequest r = getRequest(endpoint);
        return r == null ? null : bufferByRequest.get(r);
    }
}
