/*
 * Stores a switch's checked state as the enabled flag of the bound pin's status in the adapter's
 * list. Nothing is sent to the device, and the list is not refreshed.
 */
package app.ui.settings;

import android.util.Log;
import android.widget.CompoundButton;

import driver.gpio.GpioStatus;

public class StatusCheckListener implements CompoundButton.OnCheckedChangeListener {
   public final GpioPinAdapter adapter;
   public final GpioStatus status;

   public StatusCheckListener(GpioPinAdapter pinAdapter, GpioStatus gpioStatus) {
      this.adapter = pinAdapter;
      this.status = gpioStatus;
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      GpioPinAdapter pinAdapter = this.adapter;
      int index = this.status.gpioIndex;
      Log.d("UARTLibLOG", "setCurrentStatus " + index);
      // gpioIndex is used as the list position, the same rule LevelCheckListener relies on.
      GpioStatus current = pinAdapter.statuses.get(index);
      current.enabled = isChecked;
      pinAdapter.statuses.set(index, current);
   }
}
