/*
 * Reuses DeviceListAdapter's row binding for a list of UsbDevice, then replaces each row's click
 * handler with one that reports the tapped device to an optional OnClickListener.
 */
package cn.zenmerel.ch34xuartdemo.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.serial.ui.devices.DeviceListAdapter;

import java.util.ArrayList;

/**
 * The rows of DeviceListAdapter, whose taps go to an OnClickListener instead of opening the device.
 */
public class UsbDeviceDialogAdapter extends DeviceListAdapter {
    private OnClickListener onClickListener;

    public UsbDeviceDialogAdapter(Context context, ArrayList<UsbDevice> devices) {
        super(context, devices);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The super bind runs first, so the click handler set below is the one that stays on the
        // row.
        super.onBindViewHolder(viewHolder, i);
        final UsbDevice device = devices.get(i);
        viewHolder.itemView.setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding still applies; with no
            // listener, a tap does nothing.
            if (onClickListener != null) {
                onClickListener.onClick(device);
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(UsbDevice usbDevice);
    }
}
