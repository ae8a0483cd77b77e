/*
 * Builds serial settings from the dialog's spinners and switch, applies them to the port through
 * UsbSerialManager, and reports the result through the port adapter's handler. On success, the
 * row's settings text is updated as well. The dialog is dismissed whether or not a listener was
 * set and whether or not the call succeeded.
 */
package app.ui.settings;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.serial.ui.devices.PortAdapter;
import usb.model.DevicePort;
import usb.model.SerialSettings;
import app.usb.UsbSerialManager;

public class SubmitClickListener implements View.OnClickListener {
   public final SerialSettingsDialog dialog;

   public SubmitClickListener(SerialSettingsDialog serialSettingsDialog) {
      this.dialog = serialSettingsDialog;
   }

   @Override
   public void onClick(View view) {
      SerialSettingsDialog settingsDialog = this.dialog;
      SerialSettingsDialog.SettingsListener listener = settingsDialog.listener;
      if (listener != null) {
         SerialSettings settings = new SerialSettings();
         // Each of these spinners must list plain integers, because the text of the selected item
         // is parsed directly.
         settings.baudRate = Integer.parseInt(settingsDialog.baudSpinner.getSelectedItem().toString());
         settings.dataBits = Integer.parseInt(settingsDialog.dataSpinner.getSelectedItem().toString());
         settings.stopBits = Integer.parseInt(settingsDialog.stopSpinner.getSelectedItem().toString());
         String parityName = settingsDialog.paritySpinner.getSelectedItem().toString();
         // The parity label maps to a code: even gives 2, odd gives 1, mark gives 3, space keeps
         // the initial 4, and any other label gives 0.
         int parity = 4;
         switch (parityName) {
            case "偶校验":
               parity = 2;
               break;
            case "奇校验":
               parity = 1;
               break;
            case "标志位":
               parity = 3;
               break;
            case "空白位":
               break;
            default:
               parity = 0;
               break;
         }

         settings.parity = parity;
         settings.flowControl = settingsDialog.flowSwitch.isChecked();
         // the listener belongs to the port's settings click handler, which knows the adapter and the port
         PortAdapter.SettingsClickListener.PortSettingsListener portListener = (PortAdapter.SettingsClickListener.PortSettingsListener) listener;
         PortAdapter.SettingsClickListener clickListener = portListener.clickListener;
         DevicePort port = clickListener.port;
         UsbDevice device = port.device;
         int portIndex = port.portIndex;
         boolean success;
         try {
            // Any exception from this call is logged and treated the same as a false result.
            success = UsbSerialManager.getInstance().setSerialParams(device, portIndex, settings.baudRate, settings.dataBits, settings.stopBits, settings.parity, settings.flowControl);
         } catch (Exception e) {
            Log.d("UARTLibLOG", String.valueOf(e.getMessage()));
            success = false;
         }

         Handler handler;
         PortAdapter.StatusUpdate update;
         if (success) {
            // setText runs here on the click's thread; only the status message goes through the
            // handler.
            portListener.clickListener.holder.settingsText.setText(settings.toString());
            PortAdapter target = portListener.clickListener.adapter;
            handler = target.handler;
            update = new PortAdapter.StatusUpdate(target, "设置成功");
         } else {
            PortAdapter target = portListener.clickListener.adapter;
            handler = target.handler;
            update = new PortAdapter.StatusUpdate(target, "设置失败");
         }

         // Posting queues the status update on the handler's thread instead of running it inside
         // this click.
         handler.post(update);
      }

      this.dialog.dismiss();
   }
}
