/*
 * Reads each pin's current level from the device, stores it in the pin adapter's status list and
 * refreshes the list, then shows a toast saying that reading has finished. The first read that
 * fails stops the loop: its message goes to showError, and neither the later pins nor the toast
 * are handled.
 */
package app.ui.settings;

import android.view.View;
import android.widget.Toast;

import app.usb.UsbSerialManager;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;

import java.util.List;

public class FetchClickListener implements View.OnClickListener {
   public final GpioFragment fragment;

   public FetchClickListener(GpioFragment gpioFragment) {
      this.fragment = gpioFragment;
   }

   @Override
   public void onClick(View view) {
      GpioFragment gpioFragment = this.fragment;
      int count = gpioFragment.pinsView.rvGPIO.getLayoutManager().getItemCount();
      if (count != 0) {
         int index = 0;
         while (index < count) {
            try {
               GpioLevel level = UsbSerialManager.getInstance().readGpio(gpioFragment.device, index);
               List<GpioStatus> statuses = gpioFragment.pinAdapter.statuses;
               GpioStatus status = statuses.get(index);
               // The same status object is changed and set back, so the adapter keeps the same
               // list; notifyDataSetChanged redraws every row after each read.
               status.value = level;
               statuses.set(index, status);
               GpioPinAdapter pinAdapter = gpioFragment.pinAdapter;
               pinAdapter.statuses = statuses;
               pinAdapter.notifyDataSetChanged();
               // The index only advances after a successful read, so on failure the return in the
               // catch is what ends the loop.
               index++;
            } catch (Exception e) {
               gpioFragment.showError(e.getMessage());
               return;
            }
         }

         Toast.makeText(gpioFragment.getActivity(), "获取电平结束", Toast.LENGTH_SHORT).show();
      }

   }
}
