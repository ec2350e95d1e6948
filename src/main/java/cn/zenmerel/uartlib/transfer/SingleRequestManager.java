/*
 * Singleton pool that keeps one LegacyUsbRequest and one ByteBuffer per endpoint in concurrent
 * maps; each buffer is sized to the endpoint's max packet size. registerEndpoint creates and
 * queues the request. After each completion the reader takes the data from getBuffer and calls
 * requeue, which clears the buffer and queues it for its full capacity. stop cancels the request
 * and drops both map entries, after which getRequest and getBuffer return null for that endpoint.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenmerel.uartlib.util.Logger;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单个请求管理器，每个端点对应一个请求
 */
public class SingleRequestManager implements TransferPool {
    private ConcurrentHashMap<UsbEndpoint, UsbRequest> requestByEndpoint = new ConcurrentHashMap<>();
    private ConcurrentHashMap<UsbRequest, ByteBuffer> bufferByRequest = new ConcurrentHashMap<>();
    private static volatile SingleRequestManager instance;

    public static SingleRequestManager getInstance() {
        if (instance == null) {
            synchronized (SingleRequestManager.class) {
                if (instance == null) {
                    instance = new SingleRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * The buffer entry is removed first because it is found through the request that is still
     * mapped to the endpoint.
     */
    private void removeEndpoint(@NonNull UsbEndpoint endpoint) {
        UsbRequest r = getRequest(endpoint);
        if (r != null) {
            bufferByRequest.remove(r);
        }
        requestByEndpoint.remove(endpoint);
    }

    @Override
    public UsbRequest getRequest(@NonNull UsbEndpoint endpoint) {
        return requestByEndpoint.get(endpoint);
    }

    @Override
    public void registerEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        UsbRequest r = new LegacyUsbRequest();
        r.initialize(connection, endpoint);
        // Both maps are filled before requeue, which finds the buffer through them.
        requestByEndpoint.put(endpoint, r);
        bufferByRequest.put(r, buffer);
        requeue(endpoint);
    }

    /**
     * 通过反射设置请求的缓冲区和长度后再入队
     */
    public void queueWithBuffer(UsbRequest req, @Nullable ByteBuffer buffer, int length) {
        try {
            Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
            mBuffer.setAccessible(true);
            Field mLength = UsbRequest.class.getDeclaredField("mLength");
            mLength.setAccessible(true);
            mBuffer.set(req, buffer);
            mLength.setInt(req, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        req.queue(buffer, length);
    }

    void initAndQueue(UsbDeviceConnection connection, UsbEndpoint ep) {
        UsbRequest r = new LegacyUsbRequest();
        r.initialize(connection, ep);
        requestByEndpoint.put(ep, r);
        requeue(ep);
    }

    @Override
    public synchronized void requeue(@NonNull UsbEndpoint endpoint) {
        UsbRequest r = getRequest(endpoint);
        if (r != null) {
            ByteBuffer buffer = bufferByRequest.get(r);
            if (buffer != null) {
                buffer.clear();
                queueWithBuffer(r, buffer, buffer.capacity());
            }
        }
    }

    @Override
    public ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint) {
        UsbRequest r = getRequest(endpoint);
        return r == null ? null : bufferByRequest.get(r);
    }

    /**
     * An unknown endpoint is only logged; otherwise the pending request is cancelled before its
     * entries are removed.
     */
    public void stop(@NonNull UsbEndpoint endpoint) {
        Logger.log(String.format(Locale.getDefault(),"UsbEndpoint %d stop",endpoint.getEndpointNumber()));
        UsbRequest r = getRequest(endpoint);
        if (r != null) {
            r.cancel();
            removeEndpoint(endpoint);
        }
    }
}
