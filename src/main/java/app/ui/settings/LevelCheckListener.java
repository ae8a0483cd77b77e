/*
 * Records the level chosen by a switch in the adapter's status list: checked means HIGH and
 * unchecked means LOW. Only the in-memory status changes here; the levels reach the device when
 * ApplyClickListener writes them.
 */
package app.ui.settings;

import android.util.Log;
import android.widget.CompoundButton;

import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;

public class LevelCheckListener implements CompoundButton.OnCheckedChangeListener {
   public final GpioPinAdapter adapter;
   public final GpioStatus status;

   public LevelCheckListener(GpioPinAdapter pinAdapter, GpioStatus gpioStatus) {
      this.adapter = pinAdapter;
      this.status = gpioStatus;
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      GpioPinAdapter pinAdapter = this.adapter;
      int index = this.status.gpioIndex;
      GpioLevel level;
      if (isChecked) {
         level = GpioLevel.HIGH;
      } else {
         level = GpioLevel.LOW;
      }

      Log.d("UARTLibLOG", "setCurrentStatus " + index);
      // The entry is looked up by gpioIndex, so that index must also be its position in statuses;
      // no list refresh is requested.
      GpioStatus current = pinAdapter.statuses.get(index);
      current.value = level;
      pinAdapter.statuses.set(index, current);
   }
}
