/*
 * Drives a RecyclerView of attached USB devices, each row showing a device name and a nested list
 * of its serial ports. devices holds the rows in order, and deviceSessions maps each bound group
 * to the PortAdapter made when its row was bound. An optional empty view stands in as the single
 * row when there are no devices. Port state and error updates travel as payloads:
 * updateDeviceState finds the device row, and the partial bind passes the payload to the matching
 * port row. The close button closes the device, drops its row and session, and removes it from the
 * activity's opened set.
 */
package app.serial.ui.devices;

import androidx.fragment.app.FragmentActivity;

import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.serial.ui.DeviceAdapterCallback;
import app.usb.UsbSerialManager;

import cn.zenmerel.ch34xuartdemo.MainActivity;
import cn.zenmerel.wchuartdemo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import usb.model.DeviceGroup;
import usb.model.DevicePort;
import usb.model.ErrorInfo;
import usb.model.PortState;

/**
 * 设备列表适配器
 */
public class DeviceAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; a row is matched to a device by comparing its UsbDevice with equals.
     */
    public ArrayList<DeviceGroup> devices;
    public Listener listener;
    public FragmentActivity context;
    /**
     * When set and devices is empty, this view is shown as the only row.
     */
    public View emptyView = null;
    /**
     * Filled in bindDevice, so a group has a PortAdapter only after its row has been bound;
     * entries are removed along with their rows.
     */
    public HashMap<DeviceGroup, PortAdapter> deviceSessions;

    public DeviceAdapter(FragmentActivity context) {
        this.context = context;
        this.devices = new ArrayList<>();
        this.deviceSessions = new HashMap<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 3 marks the empty row and type 4 a device row; onCreateViewHolder switches on the
        // same numbers.
        if (null != emptyView && devices.size() == 0) {
            // 空视图类型
            return 3;
        }
        // 设备视图类型
        return 4;
    }

    @Override
    public int getItemCount() {
        int count = devices.size();
        // With an empty view and zero devices the count is 1; otherwise it equals devices.size().
        if (null != emptyView) {
            if (count == 0) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 3:
                return new DeviceViewHolder(emptyView);
            case 4:
                return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.device_item, parent, false));
        }
        // Reached only for a view type other than 3 or 4, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
        final DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        // A bind without payloads rebuilds the whole row, while a payload bind only updates the
        // one port row the payload names.
        if (payloads.isEmpty()) {
            bindDevice(viewHolder, position);
        } else {
            final DeviceGroup group = devices.get(position);
            // If there is no PortAdapter, the row has not been bound yet, so the payload is
            // dropped.
            PortAdapter portAdapter = deviceSessions.get(group);
            if (portAdapter != null) {
                // Only the first payload in the list is applied; any others are ignored.
                Object payload = payloads.get(0);
                if (payload instanceof PortState) {
                    final PortState portState = (PortState) payload;
                    int portPosition = -1;
                    // Ports are matched by portIndex, not list position. For example, a PortState
                    // with index 2 updates whichever row holds portIndex 2.
                    for (int i = 0; i < portAdapter.ports.size(); i++) {
                        if (portAdapter.ports.get(i).portIndex == portState.index) {
                            portPosition = i;
                            break;
                        }
                    }
                    if (portPosition >= 0) {
                        portAdapter.notifyItemChanged(portPosition, portState);
                    }
                    return;
                }
                // Payloads of any other type fall through and are ignored.
                if (payload instanceof ErrorInfo) {
                    final ErrorInfo errorInfo = (ErrorInfo) payload;
                    int portPosition = -1;
                    for (int i = 0; i < portAdapter.ports.size(); i++) {
                        // ErrorInfo.index is the same portIndex key that PortState.index uses.
                        if (portAdapter.ports.get(i).portIndex == errorInfo.index) {
                            portPosition = i;
                            break;
                        }
                    }
                    if (portPosition >= 0) {
                        portAdapter.notifyItemChanged(portPosition, errorInfo);
                    }
                    return;
                }
            }
        }
    }

    /**
     * 绑定设备条目(一个设备可以有多个串口)
     */
    public void bindDevice(DeviceViewHolder holder, int position) {
        // The empty row has no device views to fill, and devices.get would fail on an empty list.
        if (getItemViewType(position) == 3) {
            return;
        }
        final DeviceGroup group = devices.get(position);
        // Shows the device name followed by the group name in parentheses, such as
        // "/dev/bus/usb/001/002(name)".
        holder.description.setText(String.format(Locale.getDefault(),
                "%s(%s)",
                group.device.getDeviceName(),
                group.name
        ));
        // The handler captures group rather than the position, and looks the position up again on
        // click, since rows may have moved.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final UsbDevice device = group.device;
                UsbSerialManager.getInstance().closeDevice(device);
                int position = -1;
                // The loop keeps the last matching index instead of stopping at the first.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).device.equals(group.device)) {
                        position = i;
                    }
                }
                // If the group is no longer listed, the row and session stay as they are, but the
                // device has already been closed.
                if (position >= 0) {
                    deviceSessions.remove(group);
                    devices.remove(position);
                    notifyItemRangeRemoved(position, 1);
                }
                // openedDevices is reached through the listener, which must be a
                // DeviceAdapterCallback with its activity set.
                if (null != listener) {
                    MainActivity activity = ((DeviceAdapterCallback) listener).activity;
                    synchronized (activity.openedDevices) {
                        activity.openedDevices.remove(device);
                    }
                }
            }
        });

        RecyclerView serialList = holder.serialList;
        ArrayList<DevicePort> ports = group.ports;
        // A new PortAdapter is made on every full bind, replacing the group's previous entry in
        // deviceSessions.
        PortAdapter portAdapter = new PortAdapter(context, ports);
        deviceSessions.put(group, portAdapter);
        serialList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        serialList.setAdapter(portAdapter);
        // Turning nested scrolling off lets the outer device list handle scrolling instead of the
        // inner port list.
        serialList.setNestedScrollingEnabled(false);
    }

    /**
     * state (a PortState or an ErrorInfo) is sent as a payload so only this device's row updates,
     * and onBindViewHolder passes it on to the matching port.
     */
    public void updateDeviceState(UsbDevice device, Object state) {
        int position = -1;
        // Matches rows on UsbDevice; if no row matches, the update is dropped without notice.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).device.equals(device)) {
                position = i;
            }
        }
        if (position >= 0) {
            notifyItemChanged(position, state);
        }
    }

    /**
     * Compares the UsbDevice inside each group, so a new DeviceGroup object for a device already
     * listed counts as present.
     */
    public boolean hasDevice(DeviceGroup device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).device.equals(device.device)) {
                Log.d("UARTLibLOG", "已经存在");
                return true;
            }
        }
        return false;
    }

    /**
     * 设备条目视图
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView description;

        public Button closeButton;

        public RecyclerView serialList;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            // The empty view has none of the device-row children, so these fields stay null for
            // it.
            if (itemView == emptyView) {

            } else {
                description = itemView.findViewById(R.id.tvDescription);
                closeButton = itemView.findViewById(R.id.btnClose);
                serialList = itemView.findViewById(R.id.rvSerial);
            }
        }
    }

    /**
     * 设备列表回调
     */
    public interface Listener {
    }

}
