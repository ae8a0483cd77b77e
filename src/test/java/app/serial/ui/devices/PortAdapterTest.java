/*
 * Opens the CH344 before each test, then works one port's row and checks what reaches the chip,
 * the latest toast and the row's text. port() lays out the outer device list and takes its first
 * child, the only device opened here. It then returns the row titled "串口" plus the port number
 * from that card's nested port list. settings() opens a port's dialog by clicking its config text
 * and fetches the dialog by the tag "serial".
 */
package app.serial.ui.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.ui.settings.SerialSettingsDialog;
import cn.zenmerel.ch34xuartdemo.databinding.SerialItemBinding;
import cn.zenmerel.wchuartdemo.R;
import standin.AppTest;

/**
 * The port rows of a CH344 opened in the app: settings, modem lines, line status, errors and
 * sending.
 */
public class PortAdapterTest extends AppTest {

    @Before
    public void openCh344() {
        open(ch344);
    }

    @Test
    public void theSettingsDialogAppliesTheLineSettingsOrSaysItFailed() {
        SerialSettingsDialog dialog = settings(2);
        // The row text checked below shows that baud index 12 is 9600. Parity index 2 is even
        // parity.
        dialog.baudSpinner.setSelection(12);
        dialog.paritySpinner.setSelection(2);
        dialog.flowSwitch.setChecked(true);
        dialog.setButton.performClick();
        idle();
        // Port 2 goes out on request 0xB1. Its second value, 0xB202, is the 9600-baud word that
        // UsbSerialManagerTest also expects. After a success the dialog dismisses itself.
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("9600,8,1,偶校验,流控", port(2).tvSerialInfo.getText().toString());
        assertArrayEquals(new int[]{0xDB8C, 0xB202}, ch344.lastWrite(0xB1));
        assertFalse(dialog.isAdded());

        // Cancel removes the dialog without applying anything, so no fragment with the tag
        // remains.
        settings(3).cancelButton.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("serial"));

        dialog = settings(3);
        // Closing the device between opening the dialog and clicking set makes the apply fail. The
        // row then keeps the default summary.
        manager.closeDevice(ch344.device);
        dialog.setButton.performClick();
        idle();
        assertEquals("设置失败", ShadowToast.getTextOfLatestToast());
        assertEquals("115200,8,1,无", port(3).tvSerialInfo.getText().toString());

        settings(3);
        // Rotation recreates the activity, so the restored dialog is fetched again by tag from the
        // new fragment manager.
        rotate();
        ((SerialSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("serial")).cancelButton.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("serial"));
    }

    @Test
    public void theModemBoxesDriveDtrRtsAndBreak() {
        port(1).cbDTR.performClick();
        // The modem byte for port 1 goes out on request 0xA4. DTR alone is 0x01, and adding RTS
        // gives 0x03, because each click keeps the other line's bit.
        assertArrayEquals(new int[]{0x01, 1}, ch344.lastWrite(0xA4));
        port(1).cbRTS.performClick();
        assertArrayEquals(new int[]{0x03, 1}, ch344.lastWrite(0xA4));
        port(1).cbBreak.performClick();
        // Break has its own request, 0xA5, with the value 1 and the port number.
        assertArrayEquals(new int[]{1, 1}, ch344.lastWrite(0xA5));
    }

    @Test
    public void statusPacketsCheckTheLineBoxesOfTheirPort() throws Exception {
        // ~0x05 & 0x0F = 0x0A: CTS and DSR.
        ch344.injectStatus(3, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x05);
        // Status is delivered asynchronously, so await waits for the first box before the other
        // boxes are read.
        await(() -> port(3).cbCTS.isChecked());
        assertTrue(port(3).cbDSR.isChecked());
        assertFalse(port(3).cbRing.isChecked());
        assertFalse(port(3).cbDCD.isChecked());
        // A packet only changes the boxes of the port it came in on, so port 2 stays clear.
        assertFalse(port(2).cbCTS.isChecked());
    }

    @Test
    public void errorsCheckTheirBoxAndTheCountsAreShown() throws Exception {
        // This packet marks a frame error only, so the overrun box stays clear. The count toast
        // reads overrun 0, parity 0, frame 1.
        ch344.injectStatus(0, (byte) 0x00, (byte) 0x44, (byte) 0x00, (byte) 0x00);
        await(() -> port(0).cbFrame.isChecked());
        assertFalse(port(0).cbOverrun.isChecked());
        port(0).queryErrorStatus.performClick();
        idle();
        assertEquals("溢出0 校验0 帧1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWritesTextOrHexAndRefusesBadHex() throws Exception {
        SerialItemBinding row = port(0);
        row.sendData.setText("hi");
        row.tvWrite.performClick();
        // The write count is the number of bytes sent: "hi" is 2. Bytes written come back as
        // received data, shown with a running total and a CRLF appended.
        assertEquals("2", row.tvWriteCount.getText().toString());
        await(() -> activity.receiveText.getText().toString().endsWith("(总计2字节):hi\r\n"));

        row.scWrite.setChecked(true);
        // In hex mode "41 0a" is two bytes, 'A' and a line feed. The space is skipped and
        // lower-case digits are accepted, so both totals reach 4.
        row.sendData.setText("41 0a");
        row.tvWrite.performClick();
        assertEquals("4", row.tvWriteCount.getText().toString());
        await(() -> activity.receiveText.getText().toString().endsWith("(总计4字节):A\n\r\n"));

        // "4G" is not hex, so nothing is sent and the count stays at 4. Clear then resets the
        // write count to 0.
        row.sendData.setText("4G");
        row.tvWrite.performClick();
        idle();
        assertEquals("请输入十六进制数据", ShadowToast.getTextOfLatestToast());
        assertEquals("4", row.tvWriteCount.getText().toString());
        row.tvClearWrite.performClick();
        assertEquals("0", row.tvWriteCount.getText().toString());
    }

    private SerialSettingsDialog settings(int port) {
        port(port).tvSerialConfig.performClick();
        idle();
        return (SerialSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("serial");
    }

    /** The row of one port of the opened CH344. */
    private SerialItemBinding port(int port) {
        RecyclerView devices = activity.findViewById(R.id.rvDevice);
        // RecyclerView binds its children only on layout, so the list is laid out before its
        // children are read.
        layout(devices);
        // Child 0 is the card of the first opened device. Each test here opens only the CH344.
        RecyclerView ports = devices.getChildAt(0).findViewById(R.id.rvSerial);
        View row = row(ports, "串口" + port);
        return SerialItemBinding.bind(row);
    }
}
