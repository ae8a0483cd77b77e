package app.ui.settings;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.usb.UsbSerialManager;
import driver.gpio.GpioStatus;

/**
 * Writes each stored pin level to the device, one pin index at a time.
 */
public class ApplyClickListener implements View.OnClickListener {
   public final GpioFragment fragment;

   public ApplyClickListener(GpioFragment gpioFragment) {
      this.fragment = gpioFragment;
   }

   @Override
   public void onClick(View view) {
      GpioFragment gpioFragment = this.fragment;
      int count = gpioFragment.pinsView.recycler.getLayoutManager().getItemCount();
      if (count != 0) {
         for (int index = 0; index < count; ++index) {
            GpioStatus status = gpioFragment.pinAdapter.statuses.get(index);
            // A failing pin is only logged, so the remaining pins are still written and the toast
            // still shows.
            try {
               UsbSerialManager.getInstance().writeGpio(gpioFragment.device, index, status.value);
            } catch (Exception e) {
               Log.d("UARTLibLOG", e.getMessage());
            }
         }

         Toast.makeText(gpioFragment.getActivity(), "设置电平结束", 0).show();
      }

   }
}
