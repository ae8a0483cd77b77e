/*
 * Starts MainActivity before each test, after StandInTest's setup has plugged in the chips, since
 * JUnit runs a superclass's @Before first. It gives subclasses the steps a user would take:
 * opening the device list from the menu, tapping a row found by its text, rotating, and running
 * the main looper. Rows exist only after layout, so row and showDeviceList lay out the whole
 * window first. Work that background read loops post is waited for with await, which idles again
 * and again.
 */
package standin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.ui.settings.DeviceListDialog;
import cn.zenmerel.ch34xuartdemo.MainActivity;
import cn.zenmerel.wchuartdemo.R;

/**
 * Starts the main screen with the stand-ins attached, and drives it as a user would.
 */
public abstract class AppTest extends StandInTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Recreates the screen, as a rotation does, with the dialogs that it shows. */
    protected void rotate() {
        // recreate builds a new MainActivity, so the field is replaced; views or fragments taken
        // from the old activity are stale afterwards.
        activity = controller.recreate().get();
        idle();
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        // Robolectric's paused main looper runs posted messages only when idled, so callers idle
        // after each tap or fragment transaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, for work that read loops hand over. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // A condition still false after five seconds fails the test instead of hanging it.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives background threads time to post; idling then runs what they posted
            // before the condition is checked again.
            Thread.sleep(10);
            idle();
        }
    }

    /** The device list from the menu, laid out. */
    protected DeviceListDialog showDeviceList() {
        shadowOf(activity).clickMenuItem(R.id.device_list);
        idle();
        DeviceListDialog dialog = (DeviceListDialog) activity.getSupportFragmentManager().findFragmentByTag("devices");
        assertNotNull(dialog);
        // Without layout the RecyclerView has no child rows for row to search.
        layout(dialog.deviceList);
        return dialog;
    }

    /** Taps the chip's row in the device list from the menu. */
    protected void open(StandInChip chip) {
        DeviceListDialog dialog = showDeviceList();
        row(dialog.deviceList, chip.device.getDeviceName()).performClick();
        idle();
    }

    /** The row of a list that shows the text. */
    protected static View row(RecyclerView list, String text) {
        layout(list);
        // Only attached children are searched, which are the rows that fit the 1080 by 4000
        // layout.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The first TextView under view whose text is text. */
    protected static TextView find(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text in a TextView still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void layout(View view) {
        // Measuring with exact sizes and then laying out the whole window makes the RecyclerView
        // create its rows at once, without waiting for a frame.
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 1080, 4000);
    }
}
