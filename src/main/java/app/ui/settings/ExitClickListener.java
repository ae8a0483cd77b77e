/*
 * Dismisses the serial settings dialog on click; unlike the submit handler, it builds no settings
 * and calls no listener.
 */
package app.ui.settings;

import android.view.View;

public class ExitClickListener implements View.OnClickListener {
   public final SerialSettingsDialog dialog;

   public ExitClickListener(SerialSettingsDialog serialSettingsDialog) {
      this.dialog = serialSettingsDialog;
   }

   @Override
   public void onClick(View view) {
      this.dialog.dismiss();
   }
}
