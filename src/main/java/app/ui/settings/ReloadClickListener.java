/*
 * Click handler that forwards to the GPIO fragment's reload method and does nothing else itself.
 */
package app.ui.settings;

import android.view.View;

public class ReloadClickListener implements View.OnClickListener {
   public final GpioFragment fragment;

   public ReloadClickListener(GpioFragment gpioFragment) {
      this.fragment = gpioFragment;
   }

   @Override
   public void onClick(View view) {
      this.fragment.reload();
   }
}
