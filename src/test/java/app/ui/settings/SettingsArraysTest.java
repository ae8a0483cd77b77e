/*
 * Reads the spinner arrays from the app's resources. It checks the entries at the dialog's start
 * indexes and the whole parity list in order.
 */
package app.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenmerel.wchuartdemo.R;

/**
 * SerialSettingsDialog starts its spinners at fixed indexes and SubmitClickListener matches the
 * parity labels by text, so the arrays must hold exactly these entries at these places.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsArraysTest {
    @Test
    public void startIndexesAndParityLabelsMatchTheDialog() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The start indexes pick 115200, 8 and 1: index 22 of baud, 3 of data bits and 0 of stop
        // bits. These match the defaults in SerialSettings, whose PARITY labels match the parity
        // array.
        assertEquals("115200", res.getStringArray(R.array.baud)[22]);
        assertEquals("8", res.getStringArray(R.array.data)[3]);
        assertEquals("1", res.getStringArray(R.array.stop)[0]);
        assertArrayEquals(new String[]{"无", "奇校验", "偶校验", "标志位", "空白位"},
                res.getStringArray(R.array.parity));
    }
}
