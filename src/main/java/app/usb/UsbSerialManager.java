/*
 * Keeps one UsbSerialPort per opened UsbDevice in connections and routes most serial, modem-line
 * and GPIO calls to the chip driver held by that port. init must run first: it stores the
 * UsbManager and registers a receiver whose attach, detach and state events return to this
 * singleton, which forwards them to listener, after cleanup on detach. A device is listed by
 * findSupportedDevices, given access by requestPermission and brought up by open. open detects the
 * chip, claims interfaces, seeds per-port store entries and starts read loops on a pool.
 * closeDevice and onDeviceDetached clear those entries and stop the port.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.modem.IntModemStore;
import app.modem.ModemFlowStore;
import app.serial.DiscardingRejectHandler;
import app.serial.ReadLoop;
import app.serial.UsbSerialPort;
import app.usb.chip.ChipDriver;
import app.usb.chip.ErrorType;
import app.usb.entity.ChipEntity;
import app.usb.events.DeviceEventListener;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import usb.chip.ChipDetector;
import usb.chip.ChipType;
import usb.chip.KnownChipIds;
import usb.exception.UsbConfigException;
import usb.exception.UsbOperationException;
import usb.exception.UsbProtocolException;
import usb.receiver.UsbAttachReceiver;

import lib.usb.control.DeviceKeys;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class UsbSerialManager implements DeviceEventListener {
    /**
     * volatile makes the double-checked locking in getInstance hold: without it, another thread
     * could see a non-null reference to an object whose constructor has not finished.
     */
    public static volatile UsbSerialManager instance;

    public UsbAttachReceiver attachReceiver;

    /**
     * Receives the events this class forwards; while it is null they are dropped after the local
     * cleanup.
     */
    public DeviceEventListener listener = null;

    /**
     * Holds only devices for which open finished successfully; every per-device method looks the
     * port up here and treats absence as not connected.
     */
    public HashMap<UsbDevice, UsbSerialPort> connections;

    /**
     * Source of request codes for permission PendingIntents; getAndIncrement gives each request a
     * distinct code, so a new request does not match an earlier PendingIntent.
     */
    public AtomicInteger requestCounter = new AtomicInteger(110);

    public UsbManager usbManager;

    public UsbSerialManager() {
        connections = new HashMap<>();
    }

    /**
     * The outer check avoids locking once the instance exists; the inner one stops two threads
     * that both saw null from creating two managers.
     */
    public static UsbSerialManager getInstance() {
        if (instance == null) {
            synchronized (UsbSerialManager.class) {
                if (instance == null) {
                    instance = new UsbSerialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the UsbManager and registers the attach, detach and permission receiver. Call it once,
     * from the Application, before any other method.
     */
    public void init(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        attachReceiver = new UsbAttachReceiver();
        // The receiver reports to this manager rather than to listener directly, so the detach
        // cleanup in onDeviceDetached runs before the app hears about it.
        attachReceiver.listener = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same action string is used for the permission intent in requestPermission; the two
        // must match for the result to reach this receiver.
        filter.addAction("cn.zenmerel.uartlib.permission");
        // From Android 13 a receiver for app broadcasts must say whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(attachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(attachReceiver, filter);
        }
    }

    /**
     * 关闭设备
     */
    public void closeDevice(UsbDevice usbDevice) {
        // The port's listener fields are cleared before the pin resets and stop below; a device
        // with no entry in connections skips both this step and the later stop.
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection != null) {
            // 移除监听器
            serialConnection.listener = null;
            serialConnection.statusListener = null;
        }

        int entryCount = 0;
        try {
            // getPortCount throws when the device is not in connections. The count then stays 0,
            // the loop is skipped, and only the store entries are removed.
            entryCount = getPortCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < entryCount; i++) {
            // A port whose stored byte is missing keeps 0x00 and is left untouched; only ports
            // with a nonzero stored byte are reset.
            byte config = 0x00;
            try {
                config = ModemFlowStore.getInstance().getByte(usbDevice, i);
            } catch (UsbProtocolException e) {
            }

            // dtr控制 或rts控制
            if (config != 0x00) {
                //设置dtr脚和rts脚为0
                try {
                    // Lowers DTR and RTS, then sets 115200 baud, 8 data bits, 1 stop bit, parity 0
                    // and no flow control. An exception from any of these calls skips the rest for
                    // this port only, since the catch sits inside the loop.
                    setDtr(usbDevice, i, false);
                    setRts(usbDevice, i, false);
                    setSerialParams(usbDevice, i, 115200, 8, 1,
                            0,
                            false);
                } catch (Exception e) {
                }
            }
        }

        // 清除串口状态
        ModemFlowStore.getInstance().byteValues.remove(usbDevice);
        // The stores are cleared only after the loop, because the loop still reads ModemFlowStore
        // for each port.
        ModemFlowStore.getInstance().flags.remove(usbDevice);
        // 清除串口状态
        IntModemStore.getInstance().intValues.remove(usbDevice);
        IntModemStore.getInstance().flags.remove(usbDevice);

        //执行关闭操作
        serialConnection = connections.get(usbDevice);
        if (serialConnection != null) {
            // stop is called before removal; once the entry is gone, isOpened reports false and
            // every per-port method throws UsbProtocolException.
            serialConnection.stop();
            connections.remove(usbDevice);
        }
    }

    public int getErrorCount(UsbDevice usbDevice, int com, ErrorType errorType) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        // Shared by the per-port methods: a missing connection throws UsbProtocolException, and an
        // index outside 0 to entryCount-1 throws UsbOperationException. Example: with 2 entries,
        // com 0 and 1 pass and com 2 fails with "the usbDevice only has 2 COM".
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }

        // Returns whatever count the driver reports for this port and error type.
        return serialConnection.driver.getErrorCount(com, errorType);
    }

    public boolean setBreak(UsbDevice usbDevice, int com, boolean state) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        // Passes the open connection and device with the port index to the driver and returns its
        // boolean unchanged; setDtr and setRts follow the same path.
        return serialConnection.driver.setBreak(serialConnection.connection, serialConnection.device, com, state);
    }

    public boolean setDtr(UsbDevice usbDevice, int com, boolean state) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        return serialConnection.driver.setDtr(serialConnection.connection, serialConnection.device, com, state);
    }

    public boolean setRts(UsbDevice usbDevice, int com, boolean state) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        return serialConnection.driver.setRts(serialConnection.connection, serialConnection.device, com, state);
    }

    public boolean setSerialParams(UsbDevice usbDevice, int com, int baudrate,
                                   int dataBits, int stopBits, int parity, boolean flowControlOn) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        // Despite the driver method's name, all framing values and the flow-control flag go to it
        // in one call for the chosen port.
        return serialConnection.driver.setBaudRate(serialConnection.connection, serialConnection.device, com,
                baudrate, dataBits, stopBits, parity, flowControlOn);
    }

    public int readData(UsbDevice usbDevice, int com, byte[] buffer, int size,
                        int timeout) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        // Unlike the line-control methods, reading and writing also reject a port whose connection
        // field is null.
        if (serialConnection.connection == null) {
            throw new UsbOperationException("the device isn't opened");
        }
        // The driver performs the read with the caller's size and timeout, and its return value is
        // passed through.
        return serialConnection.driver.readBytes(serialConnection.connection, com, buffer, size, timeout);
    }

    /**
     * Sends length bytes of buffer on port com's bulk OUT endpoint, with the same checks as
     * readData, and returns the count sent or a negative error.
     */
    public int writeData(UsbDevice usbDevice, int com, byte[] buffer, int length,
                         int timeout) throws UsbOperationException, UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        int itemCount = serialConnection.config.getEntryCount();
        if (com < 0 || com >= itemCount) {
            throw new UsbOperationException(
                    String.format(Locale.getDefault(), "the usbDevice only has %d COM", itemCount));
        }
        if (serialConnection.connection == null) {
            throw new UsbOperationException("the device isn't opened");
        }
        // bulkTransfer returns the number of bytes sent or a negative value on failure; the OUT
        // endpoint is picked from serialEntries by the same com index that was range-checked.
        return serialConnection.connection.bulkTransfer(
                serialConnection.config.serialEntries.get(com).outEndpoint, buffer, length, timeout);
    }

    @Override
    public void onDeviceStateChanged(UsbDevice usbDevice, boolean state) {
        // State changes are only forwarded; nothing in connections or the stores changes here.
        if (listener != null) {
            listener.onDeviceStateChanged(usbDevice, state);
        }
    }

    public ArrayList<UsbDevice> findSupportedDevices() throws UsbProtocolException {
        if (usbManager == null) {
            throw new UsbProtocolException("invoke method init() firstly in Application");
        }
        ArrayList<UsbDevice> result = new ArrayList<>();
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            // Devices are matched by a decimal "vid_pid" key: a device with vendor 1234 and
            // product 5678 is listed when knownIds contains "1234_5678". Listing needs neither
            // permission nor an open connection.
            if (KnownChipIds.knownIds.contains(String.format(Locale.getDefault(), "%d_%d", vid, pid))) {
                result.add(device);
            }
        }
        return result;
    }

    public ChipType getChipInfo(UsbDevice usbDevice) {
        // A cached chip type is returned even when the device is not open; otherwise detection
        // needs an open connection, and null is returned without one.
        ChipType chip = ChipDetector.chipCache.get(usbDevice);
        if (chip != null) {
            return chip;
        }

        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            return null;
        }
        return ChipDetector.detectChip(serialConnection.connection, usbDevice);
    }

    public boolean isOpened(UsbDevice usbDevice) {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            return false;
        }
        // Having an entry in connections is not enough; the port's running flag decides.
        return serialConnection.running;
    }

    /**
     * The device is registered in connections and marked running only after every step succeeds.
     * Any exception earlier leaves isOpened false, and one after openDevice closes that connection,
     * which releases the interfaces it claimed. An already running device returns true without
     * being reopened.
     */
    public boolean open(UsbDevice usbDevice) throws UsbOperationException, UsbConfigException, UsbProtocolException {
        if (usbManager == null) {
            throw new UsbProtocolException("invoke method init() firstly in Application");
        }
        // Permission is checked before openDevice, so a device without access fails here with
        // UsbConfigException and nothing is opened.
        if (!usbManager.hasPermission(usbDevice)) {
            throw new UsbConfigException("No permission: " + usbDevice.toString());
        }

        // A device that is already open and running returns true at once; a second open creates no
        // other port or pool.
        if (isOpened(usbDevice)) {
            return true;
        }

        UsbSerialPort serialConnection = new UsbSerialPort(usbManager, usbDevice);
        // openDevice returns null when the device cannot be opened, which is turned into an
        // exception below.
        serialConnection.connection = serialConnection.usbManager.openDevice(serialConnection.device);

        if (serialConnection.connection == null) {
            throw new UsbOperationException("open device fail");
        }

        ChipType chipType = ChipDetector.detectChip(serialConnection.connection, serialConnection.device);
        ChipEntity chipEntity = null;
        if (chipType != null) {
            ChipDriver driver = null;
            try {
                // An exception from this driver lookup is only printed. A null chip type, driver
                // or entity all end in the same close-and-throw at the check below.
                driver = DeviceKeys.driverFor(chipType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (driver != null) {
                chipEntity = driver.createChipEntity(serialConnection.device, chipType);
                if (chipEntity != null) {
                    // The detected type is written onto the entity because the driver lookup
                    // further down reads config.chipType, not the local variable.
                    chipEntity.chipType = chipType;
                }
            }
        }

        if (chipEntity == null) {
            serialConnection.connection.close();
            throw new UsbOperationException("the chip contains incorrect interface or endpoint");
        }
        serialConnection.config = chipEntity;

        for (ChipEntity.SerialEntry serialItem : serialConnection.config.serialEntries) {
            if (serialItem.controlInterface != null) {
                // The true argument forces the interface away from any kernel driver holding it.
                // The control interface is optional per entry and the bulk interface is required;
                // the first failure closes the connection and throws.
                if (!serialConnection.connection.claimInterface(serialItem.controlInterface, true)) {
                    serialConnection.connection.close();
                    throw new UsbOperationException("claimInterface IntUsbInterface fail");
                }
            }
            if (!serialConnection.connection.claimInterface(serialItem.bulkInterface, true)) {
                serialConnection.connection.close();
                throw new UsbOperationException("claimInterface BulkUsbInterface fail");
            }
        }

        serialConnection.driver = DeviceKeys.driverFor(serialConnection.config.chipType);
        if (serialConnection.driver == null) {
            serialConnection.connection.close();
            throw new UsbOperationException("fail to get matched serial port!");
        }
        serialConnection.driver.setChipEntity(serialConnection.config);
        // The entity and the port's forwarding listener are handed to the driver before probeChip
        // runs, and a failed probe closes the connection.
        serialConnection.driver.setListener(serialConnection.forwardingListener);

        if (!serialConnection.driver.probeChip(serialConnection.connection, serialConnection.device)) {
            serialConnection.connection.close();
            throw new UsbOperationException("init chip fail!");
        }

        // 为每个串口初始化状态缓存
        ModemFlowStore modemFlowStore = ModemFlowStore.getInstance();
        UsbDevice portDevice = serialConnection.device;
        int portCount = serialConnection.config.getEntryCount();
        // Each store gets entries 0 to portCount-1 only when the device has none yet, so values
        // already present for this device are kept. Example: 2 ports gives byteValues {0:0, 1:0}
        // and flags {0:false, 1:false}; closeDevice and onDeviceDetached remove them again.
        if (!modemFlowStore.byteValues.containsKey(portDevice)) {
            HashMap<Integer, Byte> values = new HashMap<>();
            for (int i = 0; i < portCount; i++) {
                values.put(i, (byte) 0);
            }
            modemFlowStore.byteValues.put(portDevice, values);
        }
        if (!modemFlowStore.flags.containsKey(portDevice)) {
            HashMap<Integer, Boolean> values = new HashMap<>();
            for (int i = 0; i < portCount; i++) {
                values.put(i, Boolean.FALSE);
            }
            modemFlowStore.flags.put(portDevice, values);
        }
        IntModemStore intModemStore = IntModemStore.getInstance();
        if (!intModemStore.intValues.containsKey(portDevice)) {
            HashMap<Integer, Integer> values = new HashMap<>();
            for (int i = 0; i < portCount; i++) {
                values.put(i, 0);
            }
            intModemStore.intValues.put(portDevice, values);
        }
        if (!intModemStore.flags.containsKey(portDevice)) {
            HashMap<Integer, Boolean> values = new HashMap<>();
            for (int i = 0; i < portCount; i++) {
                values.put(i, Boolean.FALSE);
            }
            intModemStore.flags.put(portDevice, values);
        }

        for (int i = 0; i < serialConnection.config.getEntryCount(); i++) {
            // One 64 KiB buffer per port index is created before any read loop starts.
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            serialConnection.buffers.put(i, buffer);
        }

        // Sized from the port count n: core 2n+1 threads, maximum 2n+5, 5 s keep-alive and a queue
        // of 8. Each port starts at most two read loops, so on this new pool every loop gets its
        // own core thread at once instead of waiting in the queue; 2 ports means up to 4 loops
        // against 5 core threads. Tasks the pool refuses go to DiscardingRejectHandler.
        serialConnection.executor = new ThreadPoolExecutor(
                2 * serialConnection.config.getEntryCount() + 1,
                2 * serialConnection.config.getEntryCount() + 5,
                5L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8),
                Executors.defaultThreadFactory(),
                new DiscardingRejectHandler(serialConnection));

        for (ChipEntity.SerialEntry serialItem : serialConnection.config.serialEntries) {
            if (serialItem.interruptEndpoint != null) {
                // The interrupt endpoint is optional per entry; when present, its loop is stored
                // under "INT " plus the serial id, next to the bulk loop under "BULK " plus the
                // id. Both loops deliver to this port through sink.
                ReadLoop interruptPipe = new ReadLoop(serialItem.serialId,
                        serialConnection.config.chipType,
                        serialConnection.connection, serialItem.interruptEndpoint);
                interruptPipe.sink = serialConnection;
                serialConnection.readers.put("INT " + serialItem.serialId, interruptPipe);
                serialConnection.executor.execute(interruptPipe);
            }

            ReadLoop bulkPipe = new ReadLoop(serialItem.serialId,
                    serialConnection.config.chipType,
                    serialConnection.connection, serialItem.inEndpoint);
            bulkPipe.sink = serialConnection;
            serialConnection.readers.put("BULK " + serialItem.serialId, bulkPipe);
            serialConnection.executor.execute(bulkPipe);
        }

        serialConnection.running = true;
        connections.put(usbDevice, serialConnection);

        return true;
    }

    public void requestPermission(Context context, UsbDevice usbDevice) throws UsbProtocolException {
        if (usbManager == null) {
            throw new UsbProtocolException("invoke method init() firstly in Application");
        }
        // Nothing is requested when access already exists; otherwise the answer arrives later at
        // the receiver registered in init, not as a return value.
        if (!usbManager.hasPermission(usbDevice)) {
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a PendingIntent must state its mutability; it is mutable here so
                // the system can add the device and grant result as extras to the broadcast.
                flags = PendingIntent.FLAG_MUTABLE;
            }
            Intent intent = new Intent("cn.zenmerel.uartlib.permission");
            // setPackage limits the broadcast to this app, and each call takes a new request code
            // from requestCounter.
            intent.setPackage(context.getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context,
                    requestCounter.getAndIncrement(), intent, flags);
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
        // The same cleanup as closeDevice, without the DTR, RTS and line-parameter reset.
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection != null) {
            // 移除监听器
            serialConnection.listener = null;
            serialConnection.statusListener = null;
        }
        // 清除串口状态
        ModemFlowStore.getInstance().byteValues.remove(usbDevice);
        ModemFlowStore.getInstance().flags.remove(usbDevice);
        // 清除串口状态
        IntModemStore.getInstance().intValues.remove(usbDevice);
        IntModemStore.getInstance().flags.remove(usbDevice);
        //执行关闭操作
        serialConnection = connections.get(usbDevice);
        if (serialConnection != null) {
            serialConnection.stop();
            connections.remove(usbDevice);
        }

        // The app listener is told only after the port is stopped and removed, so isOpened already
        // returns false for the device during the callback.
        if (listener != null) {
            listener.onDeviceDetached(usbDevice);
        }
    }

    @Override
    public void onDeviceAttached(UsbDevice usbDevice) {
        // Attach is only forwarded; the device is not opened automatically.
        if (listener != null) {
            listener.onDeviceAttached(usbDevice);
        }
    }

    public int getPortCount(UsbDevice usbDevice) throws UsbProtocolException {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        // Needs an open connection; callers such as closeDevice rely on the exception when it is
        // missing.
        return serialConnection.config.getEntryCount();
    }

    public boolean writeGpio(UsbDevice usbDevice, int whichPort, GpioLevel gpioLevel) throws Exception {
        // supportsGpio itself throws UsbProtocolException when the device is not connected, so
        // that failure surfaces before the null check below. whichPort is passed to the driver
        // without a range check here.
        if (!supportsGpio(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        return serialConnection.driver.writeGpio(serialConnection.connection, whichPort, gpioLevel);
    }

    public GpioLevel readGpio(UsbDevice usbDevice, int whichPort) throws Exception {
        if (!supportsGpio(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        return serialConnection.driver.readGpio(serialConnection.connection, whichPort);
    }

    public boolean setGpio(UsbDevice usbDevice, int whichPort, boolean active, GpioDirection gpioDirection) throws Exception {
        if (!supportsGpio(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        return serialConnection.driver.setGpio(serialConnection.connection, whichPort, active, gpioDirection);
    }

    public List<GpioStatus> getGpioPins(UsbDevice usbDevice) throws Exception {
        if (!supportsGpio(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        // The list and the count come straight from the driver for the open connection.
        return serialConnection.driver.getGpioPins(serialConnection.connection);
    }

    public int getGpioCount(UsbDevice usbDevice) throws Exception {
        if (!supportsGpio(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }

        return serialConnection.driver.getGpioCount(serialConnection.connection);
    }

    /**
     * Returns the driver's supportsGpio result for the open connection. This is the gate for every
     * GPIO method above.
     */
    public boolean supportsGpio(UsbDevice usbDevice) throws Exception {
        UsbSerialPort serialConnection = connections.get(usbDevice);
        if (serialConnection == null) {
            throw new UsbProtocolException("the usbDevice isn't connected");
        }
        return serialConnection.driver.supportsGpio(serialConnection.connection);
    }
}
