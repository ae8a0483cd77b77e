/*
 * Collects the chip event callbacks as strings in a blocking queue, so a test can take them in
 * arrival order even when the listener is called from another thread. For example, port 2 with
 * only CTS set gives "2 true false false false".
 */
package standin;

import java.util.concurrent.LinkedBlockingQueue;

import app.usb.events.ChipEventListener;

/** Line-status and error events as text, "port cts dsr ri dcd" or "port overrun|parity|frame". */
public class RecordedEvents extends LinkedBlockingQueue<String> implements ChipEventListener {
    @Override
    public void onLineStatusChanged(int serialId, boolean cts, boolean dsr, boolean ri, boolean dcd) {
        add(serialId + " " + cts + " " + dsr + " " + ri + " " + dcd);
    }

    @Override
    public void onOverrun(int serialId) {
        add(serialId + " overrun");
    }

    @Override
    public void onParityError(int serialId) {
        add(serialId + " parity");
    }

    @Override
    public void onFrameError(int serialId) {
        add(serialId + " frame");
    }
}
