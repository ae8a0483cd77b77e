/*
 * Main screen that lists the opened USB devices with their ports and shows received data. The
 * options menu opens either the device-list dialog, with an ActivityCallback as its listener, or
 * the GPIO dialog for the first opened device. For an open device, onDeviceOpened records it,
 * setupSerialPorts applies default line settings to every port, updateDeviceInfo adds its entry to
 * deviceAdapter, and startReading sends the connection's data and line events to the UI thread.
 * Every access to openedDevices here holds that list's own lock.
 */
package cn.zenmerel.ch34xuartdemo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.serial.UsbSerialPort;
import app.serial.ui.ActivityCallback;
import app.serial.ui.ClearClickListener;
import app.serial.ui.DeviceAdapterCallback;
import app.serial.ui.ReceivedDataPrinter;
import app.serial.ui.UsbDetachListener;
import app.serial.ui.devices.DeviceAdapter;
import app.ui.settings.DeviceListDialog;
import app.ui.settings.GpioFragment;
import app.usb.UsbSerialManager;
import app.usb.events.ChipEventListener;
import cn.zenmerel.ch34xuartdemo.databinding.ContentMainBinding;
import cn.zenmerel.wchuartdemo.R;
import usb.chip.ChipType;
import usb.model.DeviceGroup;
import usb.model.DevicePort;
import usb.model.ErrorInfo;
import usb.model.PortState;
import usb.model.SerialSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The main screen: the opened devices with a row per port, and the receive area.
 */
public class MainActivity extends AppCompatActivity {
    public Context context;
    public TextView receiveText;
    public SwitchCompat hexMode;
    // 每个串口 (DeviceKeys.portKey) 收到的字节总数
    public HashMap<String, Integer> receivedCounts = new HashMap<>();
    /**
     * Holds devices in the order they were opened; the GPIO menu item always uses the first one.
     */
    public final ArrayList<UsbDevice> openedDevices = new ArrayList<>();
    public DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentMainBinding binding = ContentMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        context = this;
        receiveText = binding.tvReadData;
        hexMode = binding.scRead;
        deviceAdapter = new DeviceAdapter(this);
        DeviceAdapterCallback adapterListener = new DeviceAdapterCallback();
        adapterListener.activity = this;
        deviceAdapter.listener = adapterListener;
        binding.rvDevice.setLayoutManager(new LinearLayoutManager(this));
        binding.rvDevice.setAdapter(deviceAdapter);
        binding.tvClearRead.setOnClickListener(new ClearClickListener(this));
        // Replaces any listener the UsbSerialManager singleton held before with one bound to this
        // activity.
        UsbSerialManager.getInstance().listener = new UsbDetachListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.device_list) {
            try {
                // findSupportedDevices may throw. Its message then becomes a toast, and the menu
                // item still counts as handled.
                DeviceListDialog dialog = new DeviceListDialog(UsbSerialManager.getInstance().findSupportedDevices());
                dialog.listener = new ActivityCallback(this);
                dialog.show(getSupportFragmentManager(), "devices");
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (item.getItemId() == R.id.gpio) {
            UsbDevice device;
            // Takes the first device under the list's lock; the dialog is created after the lock
            // is released.
            synchronized (openedDevices) {
                device = openedDevices.isEmpty() ? null : openedDevices.get(0);
            }
            if (device == null) {
                Toast.makeText(this, "没有打开的设备", Toast.LENGTH_SHORT).show();
            } else {
                new GpioFragment(device).show(getSupportFragmentManager(), "gpio");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDeviceOpened(UsbDevice device) {
        synchronized (openedDevices) {
            // A device already in the list is skipped, so opening the same device again keeps a
            // single entry.
            if (!openedDevices.contains(device)) {
                openedDevices.add(device);
            }
        }
    }

    // 每个串口设为 closeDevice 恢复的参数
    public void setupSerialPorts(UsbDevice device) {
        UsbSerialManager manager = UsbSerialManager.getInstance();
        // A fresh SerialSettings supplies the default parameters, which are applied to ports 0
        // through getPortCount minus 1.
        SerialSettings settings = new SerialSettings();
        try {
            for (int i = 0; i < manager.getPortCount(device); i++) {
                manager.setSerialParams(device, i, settings.baudRate, settings.dataBits, settings.stopBits,
                        settings.parity, settings.flowControl);
            }
        } catch (Exception e) {
            // The whole loop sits in one try, so a failure on one port is logged and the remaining
            // ports are not set.
            Log.d("UARTLibLOG", String.valueOf(e.getMessage()));
        }
    }

    // 收到的数据显示在接收区, 线路状态和错误送到串口行
    public void startReading(final UsbDevice device) {
        UsbSerialPort port = UsbSerialManager.getInstance().connections.get(device);
        // With no open connection for the device, nothing is attached, so this must run after the
        // connection exists.
        if (port == null) {
            return;
        }
        // The first length bytes are copied on the reader's thread, so the posted printer keeps
        // its own bytes whatever later happens to data.
        port.listener = (serialId, data, length) -> runOnUiThread(
                new ReceivedDataPrinter(this, device, serialId, length, Arrays.copyOf(data, length)));
        // Each line-status or error event becomes a PortState or ErrorInfo payload that carries
        // the serialId. showState then posts it to deviceAdapter.updateDeviceState on the UI
        // thread.
        port.statusListener = new ChipEventListener() {
            @Override
            public void onLineStatusChanged(int serialId, boolean cts, boolean dsr, boolean ri, boolean dcd) {
                showState(device, new PortState(serialId, cts, dsr, ri, dcd));
            }

            @Override
            public void onOverrun(int serialId) {
                showState(device, new ErrorInfo(serialId, ErrorInfo.ErrorType.OVERRUN));
            }

            @Override
            public void onParityError(int serialId) {
                showState(device, new ErrorInfo(serialId, ErrorInfo.ErrorType.PARITY));
            }

            @Override
            public void onFrameError(int serialId) {
                showState(device, new ErrorInfo(serialId, ErrorInfo.ErrorType.FRAME));
            }
        };
    }

    private void showState(UsbDevice device, Object state) {
        runOnUiThread(() -> deviceAdapter.updateDeviceState(device, state));
    }

    // 设备条目: 芯片名与每个串口
    public void updateDeviceInfo(UsbDevice device) {
        UsbSerialManager manager = UsbSerialManager.getInstance();
        ArrayList<DevicePort> ports = new ArrayList<>();
        try {
            for (int i = 0; i < manager.getPortCount(device); i++) {
                ports.add(new DevicePort(device, i));
            }
        } catch (Exception e) {
            // If counting ports fails, the ports built so far are kept (possibly none), and the
            // entry is still added.
            Log.d("UARTLibLOG", String.valueOf(e.getMessage()));
        }
        ChipType chipType = manager.getChipInfo(device);
        // An unknown chip gets an empty label.
        DeviceGroup group = new DeviceGroup(device, chipType == null ? "" : chipType.label, ports);
        // The group is added only when hasDevice reports it absent. The insert is then notified at
        // the new last position.
        if (!deviceAdapter.hasDevice(group)) {
            deviceAdapter.devices.add(group);
            deviceAdapter.notifyItemInserted(deviceAdapter.devices.size() - 1);
        }
    }
}
