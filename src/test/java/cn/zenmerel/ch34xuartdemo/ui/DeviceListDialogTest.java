package cn.zenmerel.ch34xuartdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.usb.UsbDevice;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.ch34xuartdemo.R;
import standin.AppTest;

/**
 * The other device-list dialog: a tap hands the device to its listener and closes it; Cancel
 * closes it.
 */
public class DeviceListDialogTest extends AppTest {

    @Test
    public void aTapReportsTheDeviceAndCancelCloses() throws Exception {
        List<UsbDevice> picked = new ArrayList<>();
        DeviceListDialog dialog = show();
        dialog.setOnClickListener(picked::add);
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        row(list, "VID:1A86 PID:7523").performClick();
        idle();
        assertEquals(List.of(ch340.device), picked);
        assertFalse(dialog.isAdded());

        dialog = show();
        dialog.getView().findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aRecreatedListKeepsItsDevices() throws Exception {
        show();
        rotate();
        DeviceListDialog dialog = (DeviceListDialog) activity.getSupportFragmentManager().findFragmentByTag("other");
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // Two rows, the CH340 and the CH344 attached by StandInTest, read from the fragment the
        // manager restored rather than the instance show returned.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private DeviceListDialog show() throws Exception {
        DeviceListDialog dialog = DeviceListDialog.newInstance(manager.findSupportedDevices());
        dialog.show(activity.getSupportFragmentManager(), "other");
        idle();
        return dialog;
    }
}
