/*
 * Click handler that dismisses the GPIO fragment it was built with; no pin state is read or
 * written.
 */
package app.ui.settings;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
   public final GpioFragment fragment;

   public CancelClickListener(GpioFragment gpioFragment) {
      this.fragment = gpioFragment;
   }

   @Override
   public void onClick(View view) {
      this.fragment.dismiss();
   }
}
