/*
 * Shows each attached USB device as a row with its name, vendor and product ids in hex, and a chip
 * label looked up through the UsbSerialManager singleton. Each row gets a DeviceOpenClickListener
 * that holds this adapter, so the click reads the adapter's current listener field when it fires
 * rather than when the row was bound.
 */
package app.serial.ui.devices;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.usb.UsbSerialManager;
import usb.chip.ChipType;

import cn.zenmerel.wchuartdemo.R;

import java.util.ArrayList;
import java.util.Locale;

public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until set from outside; while null, row clicks do nothing, and once set it must
     * be a DeviceSelectAdapterListener because the click listener casts it to that type.
     */
    public DeviceListCallback listener;
    public Context context;
    public ArrayList<UsbDevice> devices;

    public DeviceListAdapter(Context context, ArrayList<UsbDevice> devices){
        this.context = context;
        this.devices = devices;
    }

    /**
     * Looks up the three text views once per inflated row so that binding a recycled row does no
     * further view searches.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView idView;
        public TextView typeView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            idView = itemView.findViewById(R.id.id);
            typeView = itemView.findViewById(R.id.type);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View cardView = inflater.inflate(R.layout.dialog_devicelist_item, viewGroup, false);
        return new DeviceViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        UsbDevice device = devices.get(i);
        holder.nameView.setText(device.getDeviceName());
        // Each id is printed as at least four upper-case hex digits, so a vendor id of 26 shows as
        // "VID:001A".
        holder.idView.setText(String.format(
                Locale.getDefault(),"VID:%04X PID:%04X",device.getVendorId(),device.getProductId()));

        // If the chip lookup throws, the click listener is never attached and the row does not
        // respond to clicks; if it returns null, the type view keeps whatever text it already had.
        try {
            ChipType info = UsbSerialManager.getInstance().getChipInfo(device);

            if(info != null)
                holder.typeView.setText(info.label);

            holder.itemView.setOnClickListener(new DeviceOpenClickListener(this, device));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as an empty one, giving zero rows.
        if (devices == null)
            return 0;

        return devices.size();
    }

    // Marker type; the click listener casts it to the concrete implementation
    public interface DeviceListCallback {
    }
}
