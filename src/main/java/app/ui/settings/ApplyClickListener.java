/*
 * Writes the level stored in each pin's status to the device when the apply button is clicked,
 * then shows a short toast saying that setting the levels has finished.
 */
package app.ui.settings;

import android.view.View;
import android.widget.Toast;

import app.usb.UsbSerialManager;
import driver.gpio.GpioStatus;

public class ApplyClickListener implements View.OnClickListener {
   public final GpioFragment fragment;

   public ApplyClickListener(GpioFragment gpioFragment) {
      this.fragment = gpioFragment;
   }

   @Override
   public void onClick(View view) {
      GpioFragment gpioFragment = this.fragment;
      // The pin count comes from the list's layout manager, so the statuses list must hold at
      // least that many entries. With zero items, nothing is written and no toast appears.
      int count = gpioFragment.pinsView.rvGPIO.getLayoutManager().getItemCount();
      if (count != 0) {
         for (int index = 0; index < count; ++index) {
            GpioStatus status = gpioFragment.pinAdapter.statuses.get(index);
            // A failing pin's message goes to showError; the remaining pins are still written and
            // the toast still shows.
            try {
               // The loop index is also the GPIO index passed to writeGpio.
               UsbSerialManager.getInstance().writeGpio(gpioFragment.device, index, status.value);
            } catch (Exception e) {
               gpioFragment.showError(e.getMessage());
            }
         }

         Toast.makeText(gpioFragment.getActivity(), "设置电平结束", Toast.LENGTH_SHORT).show();
      }

   }
}
