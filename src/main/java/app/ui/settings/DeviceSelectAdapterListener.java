/*
 * Holds the device list dialog as its adapter's callback; the dialog installs one on its adapter
 * when its view is created.
 */
package app.ui.settings;

import app.serial.ui.devices.DeviceListAdapter;

public class DeviceSelectAdapterListener implements DeviceListAdapter.DeviceListCallback {
   public final DeviceListDialog dialog;

   public DeviceSelectAdapterListener(DeviceListDialog deviceListDialog) {
      this.dialog = deviceListDialog;
   }
}
