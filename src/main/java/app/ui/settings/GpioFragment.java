/*
 * Dialog that lists the GPIO pins of one UsbDevice in a GpioPinAdapter and edits them through
 * UsbSerialManager. The list starts empty. reload replaces the adapter's statuses with the
 * device's pins, the row controls edit those GpioStatus objects, and configure writes each pin's
 * enable flag and direction back. The device comes from the constructor or, after the dialog is
 * recreated, from the arguments bundle, so onCreateView resolves it before anything else uses it.
 */
package app.ui.settings;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.usb.UsbSerialManager;
import cn.zenmerel.ch34xuartdemo.databinding.DialogGpioBinding;
import driver.gpio.GpioStatus;
import usb.chip.ChipType;

import java.util.ArrayList;

/**
 * The GPIO pins of one opened device: list them, write their enable and direction, read and write
 * their levels.
 */
public class GpioFragment extends DialogFragment {
    public UsbDevice device;
    public DialogGpioBinding pinsView;
    public GpioPinAdapter pinAdapter;

    /**
     * The framework uses this empty constructor when it recreates the dialog; device then stays
     * null until onCreateView reads it from the arguments.
     */
    public GpioFragment() {
    }

    // The device also goes into the arguments, from which a recreated dialog takes it back.
    public GpioFragment(UsbDevice device) {
        this.device = device;
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (device == null) {
            device = getArguments().getParcelable("device");
        }
        // Title removal has to be requested before the dialog's content is set, which is why it is
        // done here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinsView = DialogGpioBinding.inflate(inflater, container, false);
        ChipType chipType = UsbSerialManager.getInstance().getChipInfo(device);
        // The chip label is added in parentheses only when getChipInfo knows the chip; otherwise
        // only the device name is shown.
        pinsView.tvDes.setText(device.getDeviceName() + (chipType == null ? "" : "(" + chipType.label + ")"));
        // The list starts with no pins and fills only when reload runs.
        pinAdapter = new GpioPinAdapter(getContext(), new ArrayList<>());
        pinsView.rvGPIO.setLayoutManager(new LinearLayoutManager(getContext()));
        pinsView.rvGPIO.setAdapter(pinAdapter);
        pinsView.tvGetAllGPIO.setOnClickListener(new ReloadClickListener(this));
        pinsView.tvConfigGPIO.setOnClickListener(v -> configure());
        pinsView.tvGetGPIOVal.setOnClickListener(new FetchClickListener(this));
        pinsView.tvSetGPIOVal.setOnClickListener(new ApplyClickListener(this));
        pinsView.tvClose.setOnClickListener(new CancelClickListener(this));
        return pinsView.getRoot();
    }

    // 读取所有引脚的状态
    public void reload() {
        try {
            // Replaces the list object and redraws every row, so edits not yet written by
            // configure are lost.
            pinAdapter.statuses = UsbSerialManager.getInstance().getGpioPins(device);
            pinAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    // 按各行写入使能和方向
    private void configure() {
        // Stops at the first pin whose write throws, so earlier pins stay written and later ones
        // are left as they were. The success toast appears only when every pin was written.
        for (GpioStatus status : pinAdapter.statuses) {
            try {
                UsbSerialManager.getInstance().setGpio(device, status.gpioIndex, status.enabled, status.dir);
            } catch (Exception e) {
                showError(e.getMessage());
                return;
            }
        }
        Toast.makeText(getActivity(), "配置GPIO结束", Toast.LENGTH_SHORT).show();
    }

    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
