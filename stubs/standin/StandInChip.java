/*
 * Stand-in for a CH34x USB-serial chip, for Robolectric, where no USB device can be had. It
 * builds the UsbDevice of a CH340 (one vendor interface: bulk IN, bulk OUT, interrupt IN) or of a
 * CH344 (four ports, each a control interface with an interrupt IN endpoint and a data interface
 * with bulk IN and OUT), attaches it to Robolectric's UsbManager, and acts as the chip behind the
 * StandInUsbDeviceConnection and StandInUsbRequest shadows: it answers the version read, keeps the
 * vendor registers that are written and answers their reads from them, loops each port's OUT bytes
 * back to its IN endpoint as a wire from TX to RX would, and delivers injected status packets on a
 * port's interrupt endpoint. It records what the app sends and computes nothing of the app's.
 */
package standin;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StandInChip {
    private static final Map<String, StandInChip> ATTACHED = new HashMap<>();
    private static final int BULK = 2;
    private static final int INTERRUPT = 3;

    public final UsbDevice device;
    /** Every vendor OUT transfer, in order: {request, wValue, wIndex}. */
    public final List<int[]> writes = new ArrayList<>();
    /** The reply to the version read; a test may set one that no known chip gives. */
    public byte[] version;
    /** Connections opened on this chip and not yet closed. */
    public int openConnections;
    private final int[] interruptIn;
    private final int[] bulkIn;
    private final int[] bulkOut;
    private final Map<Integer, Deque<byte[]>> incoming = new HashMap<>();
    private final List<StandInUsbRequest> queued = new ArrayList<>();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private int gpioEnable;
    private int gpioDir;
    private int gpioVal;

    private StandInChip(UsbDevice device, byte[] version, int[] interruptIn, int[] bulkIn, int[] bulkOut) {
        this.device = device;
        this.version = version;
        this.interruptIn = interruptIn;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
    }

    /** A CH340 (VID 0x1A86, PID 0x7523) whose version read gives 0x31 0x00. */
    public static StandInChip ch340() {
        UsbInterface serial = usbInterface(0, 0xFF, endpoint(0x82, BULK, 32), endpoint(0x02, BULK, 32),
                endpoint(0x81, INTERRUPT, 8));
        return new StandInChip(device("/dev/bus/usb/001/002", 0x7523, serial), new byte[]{0x31, 0x00},
                new int[]{0x81}, new int[]{0x82}, new int[]{0x02});
    }

    /** A CH344 (VID 0x1A86, PID 0x55D5) with four ports, whose version read gives 0x41 0xC0. */
    public static StandInChip ch344() {
        UsbInterface[] interfaces = new UsbInterface[8];
        int[] interruptIn = new int[4];
        int[] bulkIn = new int[4];
        int[] bulkOut = new int[4];
        for (int port = 0; port < 4; port++) {
            interruptIn[port] = 0x80 | (3 * port + 1);
            bulkIn[port] = 0x80 | (3 * port + 2);
            bulkOut[port] = 3 * port + 3;
            interfaces[2 * port] = usbInterface(2 * port, 0x02, endpoint(interruptIn[port], INTERRUPT, 16));
            interfaces[2 * port + 1] = usbInterface(2 * port + 1, 0x0A, endpoint(bulkIn[port], BULK, 64),
                    endpoint(bulkOut[port], BULK, 64));
        }
        return new StandInChip(device("/dev/bus/usb/001/003", 0x55D5, interfaces), new byte[]{0x41, (byte) 0xC0},
                interruptIn, bulkIn, bulkOut);
    }

    /** Plugs the chip in, with or without the app's permission to open it. */
    public StandInChip attach(boolean permission) {
        synchronized (ATTACHED) {
            ATTACHED.put(device.getDeviceName(), this);
        }
        usbManagerShadow().addOrUpdateUsbDevice(device, permission);
        return this;
    }

    /** Pulls the chip out and sends the system's detach broadcast. */
    public void unplug() {
        usbManagerShadow().removeUsbDevice(device);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Delivers a status packet on the port's interrupt IN endpoint. */
    public synchronized void injectStatus(int port, byte... packet) {
        deliver(interruptIn[port], packet);
    }

    /** {wValue, wIndex} of the last vendor OUT transfer with this request, or null. */
    public synchronized int[] lastWrite(int request) {
        for (int i = writes.size() - 1; i >= 0; i--) {
            if (writes.get(i)[0] == request) {
                return Arrays.copyOfRange(writes.get(i), 1, 3);
            }
        }
        return null;
    }

    /** A register written with request 0x9A, or 0. */
    public synchronized int register(int address) {
        Integer value = registers.get(address);
        return value == null ? 0 : value;
    }

    static StandInChip of(UsbDevice device) {
        synchronized (ATTACHED) {
            return device == null ? null : ATTACHED.get(device.getDeviceName());
        }
    }

    static void detachAll() {
        synchronized (ATTACHED) {
            ATTACHED.clear();
        }
    }

    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        request &= 0xFF;
        value &= 0xFFFF;
        index &= 0xFFFF;
        if ((requestType & 0x80) == 0) {
            // Vendor OUT requests other than 0x9A, 0xAA and 0xAB are only recorded here, and the
            // loopback ignores every write. Bytes therefore come back whatever line settings were
            // written, where a real chip's port would apply them.
            writes.add(new int[]{request, value, index});
            if (request == 0x9A) {
                registers.put(value, index);
            } else if (request == 0xAA) {
                gpioEnable = (value & 0xFF) << 8 | index & 0xFF;
                gpioDir = value & 0xFF00 | index >> 8;
            } else if (request == 0xAB) {
                int mask = (value & 0xFF) << 8 | index & 0xFF;
                int level = value & 0xFF00 | index >> 8;
                gpioVal = gpioVal & ~mask | level & mask;
            }
            return length;
        }
        byte[] reply;
        if (request == 0x5F) {
            reply = version;
        } else if (request == 0x95) {
            int register = register(value);
            reply = new byte[]{(byte) register, (byte) (register >> 8)};
        } else if (request == 0xAD) {
            reply = new byte[]{(byte) (gpioEnable >> 8), (byte) gpioEnable, (byte) (gpioDir >> 8), (byte) gpioDir};
        } else if (request == 0xA9) {
            reply = new byte[]{(byte) (gpioDir >> 8), (byte) gpioDir, (byte) (gpioVal >> 8), (byte) gpioVal};
        } else {
            return -1;
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, count);
        return count;
    }

    synchronized int bulkOut(int address, byte[] buffer, int offset, int length) {
        for (int port = 0; port < bulkOut.length; port++) {
            if (bulkOut[port] == address) {
                // OUT bytes come back whole and at once on the same port's IN endpoint, with no
                // baud-rate delay and no loss, unlike a real wire.
                deliver(bulkIn[port], Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
        }
        return -1;
    }

    synchronized boolean queue(StandInUsbRequest request) {
        queued.add(request);
        notifyAll();
        return true;
    }

    synchronized boolean cancel(StandInUsbRequest request) {
        if (!queued.contains(request)) {
            return false;
        }
        request.cancelled = true;
        notifyAll();
        return true;
    }

    /** Blocks until a request queued on this connection completes; null once it is closed. */
    synchronized UsbRequest awaitCompletion(StandInUsbDeviceConnection connection) {
        while (connection.open) {
            for (Iterator<StandInUsbRequest> it = queued.iterator(); it.hasNext(); ) {
                StandInUsbRequest request = it.next();
                if (request.connection() != connection) {
                    continue;
                }
                Deque<byte[]> packets = incoming.get(request.address());
                if (request.cancelled) {
                    request.completed = new byte[0];
                } else if (packets != null && !packets.isEmpty()) {
                    byte[] packet = packets.poll();
                    if (packet.length > request.length) {
                        packets.addFirst(Arrays.copyOfRange(packet, request.length, packet.length));
                        packet = Arrays.copyOf(packet, request.length);
                    }
                    request.completed = packet;
                } else {
                    continue;
                }
                it.remove();
                return request.real;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    synchronized void close(StandInUsbDeviceConnection connection) {
        openConnections--;
        connection.open = false;
        queued.removeIf(request -> request.connection() == connection);
        notifyAll();
    }

    private void deliver(int address, byte[] packet) {
        incoming.computeIfAbsent(address, a -> new ArrayDeque<>()).add(packet);
        notifyAll();
    }

    private static ShadowUsbManager usbManagerShadow() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private static UsbEndpoint endpoint(int address, int attributes, int maxPacketSize) {
        return new UsbEndpoint(address, attributes, maxPacketSize, attributes == INTERRUPT ? 1 : 0);
    }

    private static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(String name, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String serial = "standin-" + productId;
        return new UsbDevice.Builder(name, 0x1A86, productId, 0xFF, 0, 0, "stand-in", "CH34x stand-in", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Any package gets the serial here, unlike Android, whose serial reader gives
                    // it only to a caller with permission to the device. getSerialNumber therefore
                    // works even for a chip attached without permission.
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }
}
