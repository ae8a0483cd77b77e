/*
 * Maps a checked switch to output and an unchecked one to input for the bound pin, then hands that
 * direction to the adapter. This mapping is the reverse of IoDirectionListener's.
 */
package app.ui.settings;

import android.widget.CompoundButton;

import driver.gpio.GpioDirection;
import driver.gpio.GpioStatus;

public class InvertedDirectionListener implements CompoundButton.OnCheckedChangeListener {
   public final GpioPinAdapter adapter;
   public final GpioStatus status;

   public InvertedDirectionListener(GpioPinAdapter pinAdapter, GpioStatus gpioStatus) {
      this.adapter = pinAdapter;
      this.status = gpioStatus;
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      GpioPinAdapter pinAdapter = this.adapter;
      // The pin is identified by the status's gpioIndex, captured when the listener was made, not
      // by the row's current position.
      int index = this.status.gpioIndex;
      GpioDirection direction;
      if (isChecked) {
         direction = GpioDirection.OUT;
      } else {
         direction = GpioDirection.IN;
      }

      pinAdapter.setDirection(index, direction);
   }
}
