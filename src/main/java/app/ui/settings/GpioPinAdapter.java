/*
 * Binds each GpioStatus to a row and gives the row's enable, in, out and level controls listeners
 * that hold that same status object. Edits therefore change the objects in statuses directly, and
 * the dialog reads those objects when it writes to the device. statuses is a public field that the
 * dialog may replace outright, after which it calls notifyDataSetChanged.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.ch34xuartdemo.databinding.DialogGpioItemBinding;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;

import java.util.List;

/**
 * A row per GPIO pin; its boxes change the pin's status in statuses, which the dialog's buttons
 * write to the device.
 */
public class GpioPinAdapter extends RecyclerView.Adapter<GpioPinAdapter.PinHolder> {
    public List<GpioStatus> statuses;
    private final Context context;

    public GpioPinAdapter(Context context, List<GpioStatus> statuses) {
        this.context = context;
        this.statuses = statuses;
    }

    @NonNull
    @Override
    public PinHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PinHolder(DialogGpioItemBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PinHolder holder, int position) {
        GpioStatus status = statuses.get(position);
        DialogGpioItemBinding row = holder.row;
        // Listeners are cleared before the boxes are set, so binding a recycled row doesn't fire
        // the previous pin's listener and rewrite that pin's status.
        row.cbEnable.setOnCheckedChangeListener(null);
        row.rbIn.setOnCheckedChangeListener(null);
        row.rbOut.setOnCheckedChangeListener(null);
        row.cbVal.setOnCheckedChangeListener(null);
        row.tvLabel.setText("GPIO" + status.gpioIndex);
        row.cbEnable.setChecked(status.enabled);
        // Both radio buttons are set from dir, so a direction that is neither IN nor OUT leaves
        // both unchecked.
        row.rbIn.setChecked(status.dir == GpioDirection.IN);
        row.rbOut.setChecked(status.dir == GpioDirection.OUT);
        // Only HIGH shows as checked; every other level shows unchecked.
        row.cbVal.setChecked(status.value == GpioLevel.HIGH);
        row.cbEnable.setOnCheckedChangeListener(new StatusCheckListener(this, status));
        row.rbIn.setOnCheckedChangeListener(new IoDirectionListener(this, status));
        row.rbOut.setOnCheckedChangeListener(new InvertedDirectionListener(this, status));
        row.cbVal.setOnCheckedChangeListener(new LevelCheckListener(this, status));
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    /**
     * index is a position in statuses, not a gpioIndex.
     */
    public void setDirection(int index, GpioDirection direction) {
        statuses.get(index).dir = direction;
    }

    public static class PinHolder extends RecyclerView.ViewHolder {
        public final DialogGpioItemBinding row;

        public PinHolder(DialogGpioItemBinding row) {
            super(row.getRoot());
            this.row = row;
        }
    }
}
