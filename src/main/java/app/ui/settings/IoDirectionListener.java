/*
 * Maps a checked switch to input and an unchecked one to output for the bound pin, then passes it
 * to the adapter's setDirection. InvertedDirectionListener uses the opposite mapping.
 */
package app.ui.settings;

import android.widget.CompoundButton;

import driver.gpio.GpioDirection;
import driver.gpio.GpioStatus;

public class IoDirectionListener implements CompoundButton.OnCheckedChangeListener {
   public final GpioPinAdapter adapter;
   public final GpioStatus status;

   public IoDirectionListener(GpioPinAdapter pinAdapter, GpioStatus gpioStatus) {
      this.adapter = pinAdapter;
      this.status = gpioStatus;
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      GpioPinAdapter pinAdapter = this.adapter;
      // gpioIndex selects which pin the adapter changes; for example, checking the switch for the
      // status with index 2 sets pin 2 to IN.
      int index = this.status.gpioIndex;
      GpioDirection direction;
      if (isChecked) {
         direction = GpioDirection.IN;
      } else {
         direction = GpioDirection.OUT;
      }

      pinAdapter.setDirection(index, direction);
   }
}
