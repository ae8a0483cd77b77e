/*
 * Opens the GPIO dialog from the options menu, fetches it by the tag "gpio" and checks its buttons
 * against the pin state the manager holds. ch344Pins() opens the dialog, clicks the list-all
 * button and lays out the pin list, so rows are fetched only after that. pin() finds a row by its
 * label, "GPIO" plus the index. Tests either set pins through the manager and check the dialog, or
 * work the dialog and check the manager.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.zenmerel.ch34xuartdemo.databinding.DialogGpioItemBinding;
import cn.zenmerel.wchuartdemo.R;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import standin.AppTest;

/**
 * The GPIO dialog from the menu: list, configure, read and write the pins of the CH344, and the
 * CH340's refusal.
 */
public class GpioFragmentTest extends AppTest {

    @Test
    public void reloadListsThePinsOfTheDevice() {
        open(ch344);
        GpioFragment gpio = ch344Pins();
        assertTrue(gpio.pinsView.tvDes.getText().toString().startsWith(ch344.device.getDeviceName()));
        // The CH344 lists 12 pins, indexed 0 to 11, and the last one starts disabled.
        assertEquals(12, gpio.pinAdapter.getItemCount());
        assertFalse(pin(gpio, 11).cbEnable.isChecked());

        rotate();
        // The dialog recreated after rotation still refers to the CH344.
        gpio = (GpioFragment) activity.getSupportFragmentManager().findFragmentByTag("gpio");
        assertEquals(ch344.device, gpio.device);
    }

    @Test
    public void configureWritesEachRowsEnableAndDirection() throws Exception {
        open(ch344);
        GpioFragment gpio = ch344Pins();
        // Clicking a row changes only that row. Configure then writes enable and direction for
        // every row, so pin 9 becomes an enabled output while the untouched pin 8 stays disabled.
        pin(gpio, 9).cbEnable.performClick();
        pin(gpio, 9).rbOut.performClick();
        gpio.pinsView.tvConfigGPIO.performClick();
        idle();
        assertEquals("配置GPIO结束", ShadowToast.getTextOfLatestToast());
        GpioStatus pin9 = manager.getGpioPins(ch344.device).get(9);
        assertTrue(pin9.enabled);
        assertEquals(GpioDirection.OUT, pin9.dir);
        assertFalse(manager.getGpioPins(ch344.device).get(8).enabled);
    }

    @Test
    public void fetchReadsEachPinsLevel() throws Exception {
        open(ch344);
        manager.setGpio(ch344.device, 4, true, GpioDirection.OUT);
        manager.writeGpio(ch344.device, 4, GpioLevel.HIGH);
        GpioFragment gpio = ch344Pins();
        // The pin is set low after the list was read, so its box still shows the old high level
        // until fetch rereads every pin.
        manager.writeGpio(ch344.device, 4, GpioLevel.LOW);
        assertTrue(pin(gpio, 4).cbVal.isChecked());
        gpio.pinsView.tvGetGPIOVal.performClick();
        idle();
        assertFalse(pin(gpio, 4).cbVal.isChecked());
        assertEquals("获取电平结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyWritesEachRowsLevelAndShowsTheRefusals() throws Exception {
        open(ch344);
        manager.setGpio(ch344.device, 9, true, GpioDirection.OUT);
        GpioFragment gpio = ch344Pins();
        // Pin 9 was made an enabled output before listing, so checking its value box makes apply
        // write it high.
        pin(gpio, 9).cbVal.performClick();
        gpio.pinsView.tvSetGPIOVal.performClick();
        idle();
        assertEquals(GpioLevel.HIGH, manager.readGpio(ch344.device, 9));
        // The other pins are no enabled outputs: their writes fail and say so.
        assertTrue(ShadowToast.showedToast("this gpio isn't enabled"));
        // The finish toast follows the per-pin failures, so it is the latest one.
        assertEquals("设置电平结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeDismissesTheDialog() {
        open(ch344);
        GpioFragment gpio = ch344Pins();
        gpio.pinsView.tvClose.performClick();
        idle();
        assertFalse(gpio.isAdded());
    }

    @Test
    public void aChipWithoutGpioOrNoOpenDeviceIsRefusedWithAMessage() {
        // With no device open, the menu item shows a toast and no dialog appears.
        shadowOf(activity).clickMenuItem(R.id.gpio);
        idle();
        assertEquals("没有打开的设备", ShadowToast.getTextOfLatestToast());

        open(ch340);
        GpioFragment gpio = gpioDialog();
        // For the CH340 the dialog opens, but listing is refused with the chip's message and the
        // list stays empty.
        gpio.pinsView.tvGetAllGPIO.performClick();
        idle();
        assertEquals("Not support yet!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gpio.pinAdapter.getItemCount());
    }

    /** The GPIO dialog of the opened CH344, with its pins listed. */
    private GpioFragment ch344Pins() {
        GpioFragment gpio = gpioDialog();
        gpio.pinsView.tvGetAllGPIO.performClick();
        layout(gpio.pinsView.rvGPIO);
        return gpio;
    }

    private GpioFragment gpioDialog() {
        shadowOf(activity).clickMenuItem(R.id.gpio);
        idle();
        return (GpioFragment) activity.getSupportFragmentManager().findFragmentByTag("gpio");
    }

    private static DialogGpioItemBinding pin(GpioFragment gpio, int index) {
        // Rows are matched by their label rather than by position, so the order of binding does
        // not matter.
        return DialogGpioItemBinding.bind(row(gpio.pinsView.rvGPIO, "GPIO" + index));
    }
}
