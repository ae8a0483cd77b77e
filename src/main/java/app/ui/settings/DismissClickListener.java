/*
 * Handles the device list dialog's cancel button: a click dismisses the dialog, and nothing is
 * passed to its listener.
 */
package app.ui.settings;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
   public final DeviceListDialog dialog;

   @Override // android.view.View.OnClickListener
   public final void onClick(View view) {
      this.dialog.dismiss();
   }

   public DismissClickListener(DeviceListDialog deviceListDialog) {
      this.dialog = deviceListDialog;
   }
}
