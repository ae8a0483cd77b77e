/*
 * Clears the received-data view on click by scrolling it back to the top, emptying it, and
 * resetting every per-port received byte count to zero.
 */
package app.serial.ui;

import android.view.View;

import cn.zenmerel.ch34xuartdemo.MainActivity;

/**
 * 清空串口数据
 */
public class ClearClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ClearClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.receiveText.scrollTo(0, 0);
        activity.receiveText.setText("");
        // Counts are set to zero rather than removed, because ReceivedDataPrinter skips ports that
        // have no entry.
        for (String key : activity.receivedCounts.keySet()) {
            activity.receivedCounts.put(key, 0);
        }
    }
}
