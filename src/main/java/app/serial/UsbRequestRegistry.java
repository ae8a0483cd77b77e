/*
 * Global singleton that records which UsbRequest serves each endpoint and which ByteBuffer each
 * request fills. ReadLoop adds the entries, requeue re-arms a request from them, and
 * UsbSerialPort.stop removes them.
 */
package app.serial;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Shared endpoint-to-request and request-to-buffer maps. requeue is synchronized, and the read
 * loops and stop change the maps only while holding this registry's lock.
 */
public class UsbRequestRegistry {

    public static volatile UsbRequestRegistry instance;

    public HashMap<UsbEndpoint, UsbRequest> requestsByEndpoint = new HashMap<>();
    public HashMap<UsbRequest, ByteBuffer> buffersByRequest = new HashMap<>();

    public synchronized void requeue(UsbEndpoint endpoint) {
        UsbRequest request = this.requestsByEndpoint.get(endpoint);
        // A missing request or buffer, as after stop, makes requeue a no-op, so nothing is queued
        // for an endpoint that has been torn down.
        if (request == null) {
            return;
        }

        ByteBuffer registeredBuffer = this.buffersByRequest.get(request);
        if (registeredBuffer == null) {
            return;
        }

        // 清除缓冲区并准备接收, 然后重新进行队列
        registeredBuffer.clear();
        // After clear the position is 0 and the limit equals the capacity, so the whole buffer,
        // one max packet, is offered again.
        int length = registeredBuffer.capacity();

        try {
            java.lang.reflect.Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
            mBuffer.setAccessible(true);
            java.lang.reflect.Field mLength = UsbRequest.class.getDeclaredField("mLength");
            mLength.setAccessible(true);
            mBuffer.set(request, registeredBuffer);
            mLength.setInt(request, length);
        } catch (Exception e) {
            // Unlike in BufferedUsbRequest, a reflection failure here is only printed, and the
            // queue call still runs.
            e.printStackTrace();
        }

        request.queue(registeredBuffer, length);
    }

    public static UsbRequestRegistry getInstance() {
        if (instance == null) {
            synchronized (UsbRequestRegistry.class) {
                if (instance == null) {
                    instance = new UsbRequestRegistry();
                }
            }
        }
        return instance;
    }

    public UsbRequest getRequest(UsbEndpoint source) {
        return this.requestsByEndpoint.get(source);
    }
}
