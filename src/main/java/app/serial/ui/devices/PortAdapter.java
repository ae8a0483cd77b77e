/*
 * Binds each DevicePort in the list to a row whose checkboxes and buttons call UsbSerialManager
 * for that port's device and port index. A full bind wires every listener and shows the sent-byte
 * count kept in the holder. A partial bind with a PortState or ErrorInfo payload only touches the
 * status boxes. Failures from manager calls, whether thrown or returned as false, become toasts
 * posted through StatusUpdate to the main looper. The adapter keeps the caller's ports list object
 * itself, so any change to that list must be followed by the matching notify call.
 */
package app.serial.ui.devices;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.settings.SerialSettingsDialog;
import app.usb.UsbSerialManager;
import app.usb.chip.ErrorType;
import cn.zenmerel.ch34xuartdemo.databinding.SerialItemBinding;
import usb.model.DevicePort;
import usb.model.ErrorInfo;
import usb.model.PortState;
import usb.model.SerialSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row per port of a device: its line settings, modem lines, line status, errors and sending.
 */
public class PortAdapter extends RecyclerView.Adapter<PortAdapter.PortViewHolder> {
    public final FragmentActivity context;
    public final ArrayList<DevicePort> ports;
    /**
     * Every toast goes through this main-looper handler, so a message posted from a callback is
     * always shown on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public PortAdapter(FragmentActivity context, ArrayList<DevicePort> ports) {
        this.context = context;
        this.ports = ports;
    }

    @NonNull
    @Override
    public PortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PortViewHolder(SerialItemBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public int getItemCount() {
        return ports.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PortViewHolder holder, int position) {
        final DevicePort port = ports.get(position);
        final SerialItemBinding item = holder.binding;
        final UsbSerialManager manager = UsbSerialManager.getInstance();
        // portIndex comes from MainActivity's loop, which starts at 0, so the first port is
        // labelled 串口0.
        item.tvSerialDescription.setText(String.format(Locale.getDefault(), "串口%d", port.portIndex));
        // Shows the text of a fresh SerialSettings, so every full bind of the row resets
        // settingsText to the default parameters.
        holder.settingsText.setText(new SerialSettings().toString());
        item.tvSerialConfig.setOnClickListener(new SettingsClickListener(this, port, holder));
        // Each toggle sends the new state at once; report turns a false result or an exception
        // into one 设置失败 toast.
        item.cbDTR.setOnCheckedChangeListener((button, checked) ->
                report(() -> manager.setDtr(port.device, port.portIndex, checked)));
        item.cbRTS.setOnCheckedChangeListener((button, checked) ->
                report(() -> manager.setRts(port.device, port.portIndex, checked)));
        item.cbBreak.setOnCheckedChangeListener((button, checked) ->
                report(() -> manager.setBreak(port.device, port.portIndex, checked)));
        // Queries the overrun, parity and frame counters in that order; if any query throws, only
        // the exception's message is shown.
        item.queryErrorStatus.setOnClickListener(v -> {
            try {
                handler.post(new StatusUpdate(this, String.format(Locale.getDefault(), "溢出%d 校验%d 帧%d",
                        manager.getErrorCount(port.device, port.portIndex, ErrorType.OVERRUN),
                        manager.getErrorCount(port.device, port.portIndex, ErrorType.PARITY),
                        manager.getErrorCount(port.device, port.portIndex, ErrorType.FRAME))));
            } catch (Exception e) {
                handler.post(new StatusUpdate(this, e.getMessage()));
            }
        });
        item.tvWrite.setOnClickListener(v -> send(holder, port));
        // Resets only the displayed counter and the holder's total; the device is not touched.
        item.tvClearWrite.setOnClickListener(v -> {
            holder.sentCount = 0;
            item.tvWriteCount.setText("0");
        });
        item.tvWriteCount.setText(String.valueOf(holder.sentCount));
    }

    /**
     * A PortState payload sets the line-status boxes; an ErrorInfo payload checks the box of its
     * error.
     */
    @Override
    public void onBindViewHolder(@NonNull PortViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind was asked for, so the plain overload does all
        // the wiring.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        SerialItemBinding item = holder.binding;
        // Only the first payload is applied; any others queued for the same bind are ignored.
        Object payload = payloads.get(0);
        if (payload instanceof PortState) {
            PortState state = (PortState) payload;
            item.cbCTS.setChecked(state.cts);
            item.cbDSR.setChecked(state.dsr);
            item.cbRing.setChecked(state.ri);
            item.cbDCD.setChecked(state.dcd);
        } else if (payload instanceof ErrorInfo) {
            ErrorInfo.ErrorType type = ((ErrorInfo) payload).errorType;
            // This adapter only ever sets the error boxes to checked. Any type other than OVERRUN
            // or PARITY, FRAME included, checks the frame box.
            if (type == ErrorInfo.ErrorType.OVERRUN) {
                item.cbOverrun.setChecked(true);
            } else if (type == ErrorInfo.ErrorType.PARITY) {
                item.cbParity.setChecked(true);
            } else {
                item.cbFrame.setChecked(true);
            }
        }
    }

    // 发送 send_data 的文本, 十六进制模式下按字节解析
    private void send(PortViewHolder holder, DevicePort port) {
        String text = holder.binding.sendData.getText().toString();
        // In hex mode the text is parsed, e.g. "0A 1b" gives {0x0A, 0x1B}. Otherwise
        // String.getBytes encodes the text in the platform's default charset.
        byte[] data = holder.binding.scWrite.isChecked() ? parseHex(text) : text.getBytes();
        // Only parseHex can yield null, so this branch is the bad-hex case. Empty text gives a
        // zero-length array, which still goes on to writeData.
        if (data == null) {
            handler.post(new StatusUpdate(this, "请输入十六进制数据"));
            return;
        }
        try {
            // Passes the whole array with a 2000 ms timeout. The count grows only on a positive
            // return, so 0 or a negative result leaves it unchanged.
            int sent = UsbSerialManager.getInstance().writeData(port.device, port.portIndex, data, data.length, 2000);
            if (sent > 0) {
                holder.sentCount += sent;
                holder.binding.tvWriteCount.setText(String.valueOf(holder.sentCount));
            }
        } catch (Exception e) {
            handler.post(new StatusUpdate(this, e.getMessage()));
        }
    }

    // "0A 1b" 之类的文本, 不是成对的十六进制数字时为 null
    private static byte[] parseHex(String text) {
        // Strips all whitespace first, so "0A 1b" becomes "0A1b". An odd digit count such as
        // "ABC", or any non-hex character, returns null before parsing starts.
        String digits = text.replaceAll("\\s", "");
        if (digits.length() % 2 != 0 || !digits.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, e.g. "1b" gives 27, and "FF"
            // gives 255, which is stored as -1.
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Lets report wrap a manager call that may throw and that returns whether it succeeded.
     */
    private interface ModemCall {
        boolean run() throws Exception;
    }

    /**
     * An exception is treated like a false result: its message is only logged, and the user sees
     * the same generic toast.
     */
    private void report(ModemCall call) {
        boolean success;
        try {
            success = call.run();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            Log.d("UARTLibLOG", String.valueOf(e.getMessage()));
            success = false;
        }
        if (!success) {
            handler.post(new StatusUpdate(this, "设置失败"));
        }
    }

    /**
     * Holds the row binding plus state that lasts across binds: the settings label and the running
     * total of bytes sent.
     */
    public static class PortViewHolder extends RecyclerView.ViewHolder {
        public final SerialItemBinding binding;
        // 显示串口参数, SubmitClickListener 设置成功后写入
        public final TextView settingsText;
        /**
         * Only send adds to this total, and the clear button sets it back to zero.
         */
        public int sentCount;

        public PortViewHolder(SerialItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            this.settingsText = binding.tvSerialInfo;
        }
    }

    /**
     * Shows a message about the row.
     */
    public static class StatusUpdate implements Runnable {
        public final PortAdapter adapter;
        public final String message;

        public StatusUpdate(PortAdapter adapter, String message) {
            this.adapter = adapter;
            this.message = message;
        }

        @Override
        public void run() {
            // Uses the adapter's activity as the toast context.
            Toast.makeText(adapter.context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the settings dialog of one port; SubmitClickListener reaches the port and the row
     * through the dialog's PortSettingsListener.
     */
    public static class SettingsClickListener implements View.OnClickListener {
        public final PortAdapter adapter;
        public final DevicePort port;
        public final PortViewHolder holder;

        public SettingsClickListener(PortAdapter adapter, DevicePort port, PortViewHolder holder) {
            this.adapter = adapter;
            this.port = port;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The listener is assigned through the public field before show is called.
            SerialSettingsDialog dialog = new SerialSettingsDialog(null);
            dialog.listener = new PortSettingsListener(this);
            // Shown through the activity's support fragment manager under the tag "serial".
            dialog.show(adapter.context.getSupportFragmentManager(), "serial");
        }

        public static class PortSettingsListener implements SerialSettingsDialog.SettingsListener {
            public final SettingsClickListener clickListener;

            public PortSettingsListener(SettingsClickListener clickListener) {
                this.clickListener = clickListener;
            }
        }
    }
}
