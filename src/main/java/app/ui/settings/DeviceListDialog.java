package app.ui.settings;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;

import cn.zenmerel.wchuartdemo.R;

import app.serial.ui.ActivityCallback;
import app.serial.ui.devices.DeviceListAdapter;
import cn.zenmerel.ch34xuartdemo.MainActivity;

import java.util.ArrayList;

public class DeviceListDialog extends DialogFragment {
   public static final int DEFAULT_STYLE = 0;
   public DeviceListAdapter adapter;
   public Button cancelButton;
   public RecyclerView deviceList;
   public ArrayList<UsbDevice> devices;
   public DeviceListDialog.DeviceSelectListener listener;

   public DeviceListDialog() {
   }

   /**
    * Keeps a reference to the given list; the adapter in onCreateView is built from it. The list
    * also goes into the arguments, from which a dialog that the fragment manager recreates takes it
    * back.
    */
   public DeviceListDialog(ArrayList<UsbDevice> arrayList) {
      this.devices = arrayList;
      Bundle args = new Bundle();
      args.putParcelableArrayList("devices", arrayList);
      this.setArguments(args);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Must be requested before any content is added.
      this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
      // With a null parent, the layout params of the XML root are not applied.
      View view = inflater.inflate(R.layout.dialog_devicelist, null);
      this.deviceList = view.findViewById(R.id.list);
      this.cancelButton = view.findViewById(R.id.cancel);
      if (this.devices == null) {
         // Recreated: the list comes from the arguments, and the listener is the activity's again.
         this.devices = this.getArguments().getParcelableArrayList("devices");
         this.listener = new ActivityCallback((MainActivity) this.getActivity());
      }
      this.adapter = new DeviceListAdapter(this.getContext(), this.devices);
      this.deviceList.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
      this.deviceList.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));
      this.deviceList.setAdapter(this.adapter);
      // The adapter reports selections through this listener, which keeps a reference back to the
      // dialog.
      this.adapter.listener = new DeviceSelectAdapterListener(this);
      this.cancelButton.setOnClickListener(new DismissClickListener(this));
      return view;
   }

   public interface DeviceSelectListener {
   }
}
