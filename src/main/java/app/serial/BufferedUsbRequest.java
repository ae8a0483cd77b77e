/*
 * UsbRequest whose queue writes the buffer and length into the base class's private mBuffer and
 * mLength fields by reflection, then queues normally.
 */
package app.serial;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class BufferedUsbRequest extends UsbRequest {
    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        try {
            java.lang.reflect.Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
            java.lang.reflect.Field mLength = UsbRequest.class.getDeclaredField("mLength");
            mBuffer.setAccessible(true);
            mLength.setAccessible(true);
            mBuffer.set(this, buffer);
            mLength.set(this, length);
        } catch (Exception e) {
            // A reflection failure is rethrown unchecked, so the request is not queued.
            throw new RuntimeException(e);
        }

        return super.queue(buffer, length);
    }
}
