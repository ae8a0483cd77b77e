/*
 * Runnable that arms one BufferedUsbRequest for its endpoint through the shared
 * UsbRequestRegistry, then blocks on requestWait. It hands each completed packet to the sink and
 * requeues the request. It ends once running is false and the pending request has been cancelled,
 * as UsbSerialPort.stop does.
 */
package app.serial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import usb.chip.ChipType;

import java.nio.ByteBuffer;

public class ReadLoop implements Runnable {

    // 表示当前线程是否在运行
    public boolean running = false;
    // 要读取的专用USB端点
    public UsbEndpoint endpoint;
    // 关联的USB连接对象
    public UsbDeviceConnection connection;
    // 读取缓冲区
    public byte[] readBuffer;
    // 接收数据的对象, 它将byte数组返回给串口基类
    public SerialDataSink sink;

    public ReadLoop(
            int readSize,
            ChipType type,
            UsbDeviceConnection connection,
            UsbEndpoint source
    ) {
        this.endpoint = source;
        this.connection = connection;
        this.readBuffer = new byte[16384];
    }

    @Override
    public void run() {
        this.running = true;
        // 以最高线程优先级运行
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        UsbRequestRegistry registry = UsbRequestRegistry.getInstance();

        {
            // 注册端点，请求和缓冲区
            UsbEndpoint endpoint = this.endpoint;

            // A heap buffer sized to one max packet, so array() at the read step returns its
            // backing bytes.
            ByteBuffer requestBuffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
            UsbRequest candidate = new BufferedUsbRequest();
            candidate.initialize(connection, endpoint);

            // 保存端点、请求与缓冲区的对应关系, under the registry's lock
            synchronized (registry) {
                registry.requestsByEndpoint.put(endpoint, candidate);
                registry.buffersByRequest.put(candidate, requestBuffer);
            }

            registry.requeue(endpoint);
        }

        // 进入读循环
        while (this.running) {
            // 等待请求完成
            UsbRequest response = this.connection.requestWait();

            // requestWait gives null on error; the loop simply waits again while running stays
            // true.
            if (response == null) {
                continue;
            }

            // 取出端点
            UsbEndpoint source = response.getEndpoint();

            // 根据端点找到保存的缓冲区
            UsbRequest request = registry.requestsByEndpoint.get(source);
            // requestWait returns completions for any request on the connection, so the buffer is
            // found through the response's endpoint rather than assumed to be this loop's.
            ByteBuffer registeredBuffer = request == null ? null : registry.buffersByRequest.get(request);

            // After stop removes the mappings, a late completion finds no buffer and is skipped
            // without requeuing.
            if (registeredBuffer == null) {
                continue;
            }

            // requeue reset the position to 0, so it now counts the bytes received; with a 64-byte
            // max packet and 20 bytes in, the sink gets length 20.
            int lastPosition = registeredBuffer.position();

            byte[] data = registeredBuffer.array();

            if (lastPosition > 0 && this.sink != null) {
                // 有数据时交给接收器处理
                sink.onDataReceived(source, data, lastPosition);
            }

            // 重新排队以继续接收
            registry.requeue(source);
        }
    }
}
