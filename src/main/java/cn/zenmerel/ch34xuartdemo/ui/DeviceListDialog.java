/*
 * Shows a dialog that lists USB devices in a vertical RecyclerView with dividers. Tapping a device
 * passes it to the registered listener and closes the dialog; the cancel button only closes it.
 * The list comes from the constructor or from the "devices" arguments bundle. onCreateView removes
 * the title bar, inflates the layout and calls init, which wires the adapter and both click paths.
 */
package cn.zenmerel.ch34xuartdemo.ui;

import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.ch34xuartdemo.R;
import cn.zenmerel.ch34xuartdemo.adapter.UsbDeviceDialogAdapter;

import java.util.ArrayList;

public class DeviceListDialog extends DialogFragment {
    private UsbDeviceDialogAdapter dialogAdapter;
    private RecyclerView recyclerView;
    private Button cancel;
    private ArrayList<UsbDevice> usbDeviceList;


    /**
     * The device list goes through the constructor and also into the arguments bundle, from which
     * a dialog that the fragment manager recreates takes it back.
     */
    public static DeviceListDialog newInstance(ArrayList<UsbDevice> usbDeviceList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("devices", usbDeviceList);
        DeviceListDialog fragment = new DeviceListDialog(usbDeviceList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A dialog built this way has no list in its field, so init reads the list from the arguments
     * bundle.
     */
    public DeviceListDialog() {
    }

    public DeviceListDialog(ArrayList<UsbDevice> usbDeviceList) {
        this.usbDeviceList = usbDeviceList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the fragment is shown as a dialog, since getDialog is null otherwise; the title
        // feature has to be requested before the dialog gets its content.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.dialog_devicelist, null);
        init(inflate);
        return inflate;
    }

    void init(View v) {
        recyclerView = v.findViewById(R.id.list);
        cancel = v.findViewById(R.id.cancel);
        // The field is null only after the no-argument constructor, and then the bundle that
        // newInstance filled supplies the list.
        if (usbDeviceList == null) {
            usbDeviceList = getArguments().getParcelableArrayList("devices");
        }
        dialogAdapter = new UsbDeviceDialogAdapter(getContext(), usbDeviceList);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(dialogAdapter);
        dialogAdapter.setOnClickListener(new UsbDeviceDialogAdapter.OnClickListener() {
            @Override
            public void onClick(UsbDevice usbDevice) {
                // The listener is optional, and the dialog closes after a tap whether or not one
                // is set.
                if(onClickListener!=null){
                    onClickListener.onClick(usbDevice);
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(view->dismiss() );
    }

    public interface OnClickListener {
        void onClick(UsbDevice usbDevice);
    }

    /**
     * Kept only in memory and not in the arguments, so a recreated dialog has no listener until
     * setOnClickListener is called again.
     */
    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
