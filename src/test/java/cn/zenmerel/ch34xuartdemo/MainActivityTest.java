/*
 * Drives MainActivity. The menu opens DeviceListDialog under the tag "devices", and a tapped row
 * opens its device. The device adapter shows one card per open device, each with a port adapter,
 * and received bytes are added to the receive area. Checks combine the manager's open state, the
 * activity's device lists and the latest toast. Closing by the button and by unplugging must both
 * clear the manager and the activity's lists.
 */
package cn.zenmerel.ch34xuartdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.settings.DeviceListDialog;
import cn.zenmerel.wchuartdemo.R;
import standin.AppTest;
import standin.StandInChip;
import standin.StandInUsbManager;

/**
 * The main screen's jobs: start, list, open, receive, close and unplug.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void theLauncherIsTheMainScreenOfTheApp() {
        // The launch intent resolves the manifest's launcher, and the activity is then built with
        // that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof WCHApplication);
        // setup() runs the lifecycle up to resumed, so the device list and the action bar are
        // shown.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(started.findViewById(R.id.rvDevice).isShown());
        assertTrue(started.getSupportActionBar().isShowing());
    }

    @Test
    public void theMenuListsTheSupportedDevicesAndCancelClosesTheList() {
        DeviceListDialog dialog = showDeviceList();
        // Both attached chips are supported, and each appears as a row labelled with its VID and
        // PID.
        assertEquals(2, dialog.deviceList.getAdapter().getItemCount());
        row(dialog.deviceList, "VID:1A86 PID:55D5");
        row(dialog.deviceList, "VID:1A86 PID:7523");
        // Cancel dismisses the list without opening anything.
        dialog.cancelButton.performClick();
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tappingARowOpensTheDeviceAndShowsItsPorts() {
        open(ch344);
        assertTrue(manager.isOpened(ch344.device));
        // Opening a device also dismisses the device list.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("devices"));
        // The card is named by the detected chip and holds one row per port, 4 for the CH344L.
        assertEquals("CH344L", activity.deviceAdapter.devices.get(0).name);
        assertEquals(4, activity.deviceAdapter.deviceSessions.get(activity.deviceAdapter.devices.get(0)).getItemCount());
        // 115200 8N1 reached every port.
        assertEquals(0xCC03, ch344.lastWrite(0xB2)[1]);

        DeviceListDialog dialog = showDeviceList();
        // The list labels each row with the detected type. Tapping an open device again shows a
        // warning and adds no second card.
        assertEquals("CH344L", ((TextView) row(dialog.deviceList, "VID:1A86 PID:55D5").findViewById(R.id.type)).getText());
        row(dialog.deviceList, "VID:1A86 PID:55D5").performClick();
        idle();
        assertEquals("当前设备已经打开", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.deviceAdapter.devices.size());
    }

    @Test
    public void theDeviceListShownAcrossARotationStillOpensTheTappedDevice() {
        showDeviceList();
        // Rotation recreates the activity, and a tap on the restored dialog's row must still open
        // the device in the new activity.
        rotate();
        DeviceListDialog dialog = (DeviceListDialog) activity.getSupportFragmentManager().findFragmentByTag("devices");
        row(dialog.deviceList, "VID:1A86 PID:7523").performClick();
        idle();
        assertTrue(manager.isOpened(ch340.device));
        assertEquals(1, activity.deviceAdapter.devices.size());
    }

    @Test
    public void aDeviceWithoutPermissionIsNotOpenedAndPermissionIsAsked() {
        // attach(false) plugs in a CH340 without permission. Opening it shows the no-permission
        // toast, leaves it closed and records exactly one permission request for it.
        StandInChip locked = StandInChip.ch340().attach(false);
        open(locked);
        assertEquals("没有权限打开该设备", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isOpened(locked.device));
        StandInUsbManager usb = Shadow.extract(activity.getSystemService(android.hardware.usb.UsbManager.class));
        assertEquals(List.of(locked.device), usb.permissionRequests);
    }

    @Test
    public void receivedBytesShowInTheReceiveAreaAsTextOrHexAndClearEmptiesIt() throws Exception {
        open(ch344);
        manager.writeData(ch344.device, 1, "hi".getBytes(), 2, 1000);
        String name = ch344.device.getDeviceName();
        // Each received line is the device name, the port, the running byte total and the data,
        // followed by CRLF.
        await(() -> activity.receiveText.getText().toString().equals(name + "(串口1)(总计2字节):hi\r\n"));
        // Hex mode prints each byte as two upper-case digits. The total keeps counting across the
        // mode change, from 2 to 4.
        activity.hexMode.setChecked(true);
        manager.writeData(ch344.device, 1, new byte[]{0x0A, (byte) 0xFF}, 2, 1000);
        await(() -> activity.receiveText.getText().toString().endsWith(name + "(串口1)(总计4字节):0AFF\r\n"));

        // Clear empties the text and sets the port's count, keyed by DeviceKeys.portKey, back to
        // 0.
        activity.findViewById(R.id.tvClearRead).performClick();
        assertEquals("", activity.receiveText.getText().toString());
        assertEquals(Integer.valueOf(0), activity.receivedCounts.get(lib.usb.control.DeviceKeys.portKey(ch344.device, 1)));
    }

    @Test
    public void theCloseButtonClosesTheDeviceAndRemovesItsRow() {
        open(ch340);
        // The card row is labelled with the device name and the chip family. Its close button
        // takes effect without an idle.
        layout(activity.findViewById(R.id.rvDevice));
        row(activity.findViewById(R.id.rvDevice), ch340.device.getDeviceName() + "(CH340/CH341)")
                .findViewById(R.id.btnClose).performClick();
        assertFalse(manager.isOpened(ch340.device));
        assertTrue(activity.deviceAdapter.devices.isEmpty());
        assertTrue(activity.openedDevices.isEmpty());
    }

    @Test
    public void unpluggingClosesTheDeviceAndRemovesItsRow() {
        open(ch340);
        // The unplug is handled on the main thread, so idle() runs it before the checks.
        ch340.unplug();
        idle();
        assertFalse(manager.isOpened(ch340.device));
        assertTrue(activity.deviceAdapter.devices.isEmpty());
        assertTrue(activity.openedDevices.isEmpty());
    }
}
