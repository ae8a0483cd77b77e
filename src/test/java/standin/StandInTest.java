package standin;

import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.usb.UsbSerialManager;

/**
 * Attaches the stand-in CH340 and CH344 with permission to the app that WCHApplication started, and
 * closes whatever the test left open, so that no read loop or singleton state reaches the next
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected UsbSerialManager manager;
    protected StandInChip ch340;
    protected StandInChip ch344;

    @Before
    public void attachStandIns() {
        manager = UsbSerialManager.getInstance();
        ch340 = StandInChip.ch340().attach(true);
        ch344 = StandInChip.ch344().attach(true);
    }

    @After
    public void closeDevices() {
        // The keys are copied first, so closing may change the manager's map without disturbing
        // the loop.
        for (UsbDevice device : new ArrayList<>(manager.connections.keySet())) {
            manager.closeDevice(device);
        }
        UsbSerialManager.instance = null;
    }
}
