/*
 * Represents one USB serial device. ReadLoop threads deliver completed packets to onDataReceived,
 * which is synchronized so packets are handled one at a time. It maps each endpoint to a serial
 * index and sends status packets to the driver, and it sends data either to the ChipListener or
 * into that serial's ByteBuffer. Driver status events reach the user through forwardingListener.
 * stop() ends every read loop, drops their registry entries, shuts the executor, closes the
 * connection and evicts the device from the GPIO and chip caches.
 */
package app.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import app.usb.chip.ChipDriver;
import usb.chip.ChipDetector;
import app.usb.entity.ChipEntity;
import app.usb.events.ChipEventListener;
import app.usb.events.ChipListener;
import driver.gpio.GpioBits;

import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbSerialPort implements SerialDataSink {

    /**
     * Read loops that stop() walks; null values are skipped.
     */
    public HashMap<String, ReadLoop> readers;
    /**
     * Receive buffers keyed by serial index; data for an index with no buffer is dropped in
     * appendToBuffer.
     */
    public HashMap<Integer, ByteBuffer> buffers;
    public ChipEntity config;
    // USB设备连接对象
    public UsbDeviceConnection connection;
    // USB设备管理器
    public UsbManager usbManager;
    // USB设备对象
    public UsbDevice device;
    /**
     * Read afresh on each event, so it can be swapped or set to null at any time; while it is
     * null, events are dropped.
     */
    public ChipEventListener statusListener;
    public ChipDriver driver;
    // 将状态事件转发给 statusListener
    public final ChipEventListener forwardingListener = new ChipEventListener() {
        @Override
        public void onLineStatusChanged(int serialNumber, boolean cts, boolean dsr, boolean ri, boolean dcd) {
            // 若已设置用户的状态侦听器则转发给它
            ChipEventListener listener = statusListener;
            if (listener != null) {
                listener.onLineStatusChanged(serialNumber, cts, dsr, ri, dcd);
            }
        }

        @Override
        public void onOverrun(int serialNumber) {
            // As in every forwarder here, statusListener is copied into a local once, so a
            // concurrent change to null between the check and the call cannot cause a
            // NullPointerException.
            ChipEventListener listener = statusListener;
            if (listener != null) {
                listener.onOverrun(serialNumber);
            }
        }

        @Override
        public void onFrameError(int serialNumber) {
            ChipEventListener listener = statusListener;
            if (listener != null) {
                listener.onFrameError(serialNumber);
            }
        }

        @Override
        public void onParityError(int serialNumber) {
            ChipEventListener listener = statusListener;
            if (listener != null) {
                listener.onParityError(serialNumber);
            }
        }
    };
    // 用于指示端口当前是否正在运行的标志
    public boolean running = false;
    /**
     * Fair lock, granted in arrival order, held around each write into a receive buffer.
     */
    public Lock bufferLock;
    public ThreadPoolExecutor executor;
    // 接收数据的回调, 设置后数据不再写入缓冲区
    public ChipListener listener;

    /**
     * connection, config, driver and executor are not set here. stop() and onDataReceived
     * dereference them, so they must be assigned first.
     */
    public UsbSerialPort(
            UsbManager usbManager,
            UsbDevice usbDevice
    ) {
        this.bufferLock = new ReentrantLock(true);
        this.running = false;
        this.device = usbDevice;
        this.usbManager = usbManager;
        //列表<string、readloop>
        this.readers = new HashMap<>();
        //列表<int，bytebuffer>
        this.buffers = new HashMap<>();
    }

    // 停止所有读取线程, 取消请求并关闭连接
    public void stop() {
        for (ReadLoop loop : this.readers.values()) {
            if (loop == null) {
                continue;
            }

            // Cleared first so the loop leaves its while once requestWait next returns.
            loop.running = false;

            UsbRequestRegistry registry = UsbRequestRegistry.getInstance();

            UsbEndpoint endpoint = loop.endpoint;

            UsbRequest request = registry.requestsByEndpoint.get(endpoint);
            // 未为该端点注册请求对象时跳过
            if (request == null) {
                continue;
            }

            request.cancel();

            // 取消请求并清理所有状态: 请求与缓冲区, under the lock that requeue holds
            synchronized (registry) {
                // Looked up again under the lock; after both removals, requeue finds nothing and
                // ReadLoop skips any late completion for this endpoint.
                request = registry.requestsByEndpoint.get(endpoint);
                if (request != null) {
                    registry.buffersByRequest.remove(request);
                }

                registry.requestsByEndpoint.remove(endpoint);
            }

        }

        // 关闭线程池
        executor.shutdown();
        // 关闭连接, 解除对usb接口的占用
        connection.close();
        running = false;

        // 从缓存中移除当前设备
        UsbDevice device = this.device;
        if (device != null) {
            GpioBits.deviceCache.remove(device);
        }

        ChipDetector.chipCache.remove(this.device);
    }

    // SerialDataSink
    @Override
    public synchronized void onDataReceived(UsbEndpoint sourceEndpoint, byte[] buffer, int length) {
        // 根据端点找到串口序号
        int serialIndex = DeviceKeys.findSerialIndex(this.config, sourceEndpoint);
        // Endpoints that belong to no serial give a negative index, and their packet is dropped.
        if (serialIndex < 0) {
            return;
        }
        // 检查端点是否为某个串口的事件端点（IN 方向）
        ChipEntity config = this.config;
        int endpointNumber = sourceEndpoint.getEndpointNumber();
        int direction = sourceEndpoint.getDirection();
        boolean isEvent = false;
        // Only the source's direction and endpoint number are compared. For example, an IN
        // endpoint numbered 3 matches a serial whose interrupt endpoint is number 3, and the
        // packet goes to the driver as status rather than data.
        for (ChipEntity.SerialEntry port : config.serialEntries) {
            UsbEndpoint eventEndpoint = port.interruptEndpoint;
            if (eventEndpoint != null && direction == UsbConstants.USB_DIR_IN
                    && endpointNumber == eventEndpoint.getEndpointNumber()) {
                isEvent = true;
                break;
            }
        }
        if (isEvent) {
            driver.handleStatusPacket(connection, serialIndex, buffer, length);
            return;
        }

        // 接收到数据时，首先决定是否裸写缓冲区内容，或者将它们作为软件流传递。
        if (driver.supportsSoftwareFlow()) {
            ByteBuffer receivedData = driver.wrapBuffer(buffer, length);
            if (receivedData != null) {
                int size = receivedData.limit() - receivedData.position();
                byte[] bytes = receivedData.array();
                // 将其传递给连接的侦听器或将其写入缓冲区
                ChipListener activeListener = this.listener;
                if (activeListener != null) {
                    activeListener.onReceive(serialIndex, bytes, size);
                } else {
                    appendToBuffer(serialIndex, bytes, size);
                }
            }
            return;
        }
        // 将其传递给连接的侦听器或将其写入缓冲区
        ChipListener activeListener = this.listener;
        if (activeListener != null) {
            activeListener.onReceive(serialIndex, buffer, length);
            return;
        }
        appendToBuffer(serialIndex, buffer, length);
    }

    // 将数据添加到串口对应的缓冲区中
    public final void appendToBuffer(int serialIndex, byte[] data, int bytesTransferred) {
        // 通过串口序号获取buffer
        ByteBuffer buffer = this.buffers.get(serialIndex);
        if (buffer == null) {
            return;
        }
        try {
            // 获取锁
            this.bufferLock.lock();
            // A full buffer is cleared, so writing restarts at position 0 over its old contents.
            if (buffer.remaining() == 0) {
                buffer.clear();
            }
            // Bytes beyond the space left are dropped. With capacity 1024, position 1000 and 50
            // bytes in, 24 are written and 26 are lost, and the next call finds the buffer full
            // and clears it.
            int amountWrite = buffer.remaining() < bytesTransferred ? buffer.remaining() : bytesTransferred;
            // 写入缓冲区
            buffer.put(data, 0, amountWrite);
        } finally {
            // 解锁缓冲区
            this.bufferLock.unlock();
        }
    }

}
