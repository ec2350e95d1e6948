/*
 * Subclass of UsbRequest whose queue first writes the given buffer and length into the platform
 * class's private mBuffer and mLength fields by reflection, then queues normally. If a field is
 * missing or cannot be set, the exception is rethrown as a RuntimeException and nothing is queued.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbRequest;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class LegacyUsbRequest extends UsbRequest {
    static final String BUFFER_FIELD_NAME = "mBuffer";
    static final String LENGTH_FIELD_NAME = "mLength";

    @Override
    public boolean queue(@Nullable ByteBuffer buffer, int length) {
        try {
            Field mBuffer = UsbRequest.class.getDeclaredField(BUFFER_FIELD_NAME);
            Field mLength = UsbRequest.class.getDeclaredField(LENGTH_FIELD_NAME);
            mBuffer.setAccessible(true);
            mLength.setAccessible(true);
            mBuffer.set(this, buffer);
            mLength.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }
}
