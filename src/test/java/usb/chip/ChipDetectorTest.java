/*
 * Checks ChipDetector.detectChip against a fake connection that answers vendor reads with fixed
 * bytes. The version reply from request 0x5F, alone or with a second reply from 0xA9, must map to
 * the expected ChipType or to null. detect builds both replies from one list of numbers and clears
 * the detector's cache first. The cache is also cleared after each test, because a detected type
 * is remembered per device and would otherwise answer later calls.
 */
package usb.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.StandInChip;

/**
 * The chip types that ChipDetector reads from the version reply (request 0x5F) and, for some
 * families, from the 0xA9 reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipDetectorTest {
    private final UsbDevice device = StandInChip.ch344().device;

    @After
    public void forget() {
        ChipDetector.chipCache.clear();
    }

    @Test
    public void twoByteRepliesSelectByTheSecondByte() {
        assertEquals(ChipType.CHIP_CH341, detect(0x31, 0x00));
        assertEquals(ChipType.CHIP_CH341, detect(0x40, 0x00));
        assertEquals(ChipType.CHIP_CH344L, detect(0x41, 0xC0));
        assertEquals(ChipType.CHIP_CH344Q, detect(0x41, 0xC1));
        assertEquals(ChipType.CHIP_CH9103M, detect(0x41, 0x4B));
        // Type 0x08 asks 0xA9 for a signature.
        assertEquals(ChipType.CHIP_CH343GP, detect(0x41, 0x08, 0xA9, 0xA0, 0xC0, 0x00));
        // The same case with a one-byte 0xA9 reply gives no type.
        assertNull(detect(0x41, 0x08, 0xA9, 0xA0));
    }

    @Test
    public void longRepliesSelectByTheFamilyBitsAndTheLength() {
        assertEquals(ChipType.CHIP_CH9104L, detect(0x41, 0x00, 0x40, 0x00, 0x00));
        assertEquals(ChipType.CHIP_CH344L, detect(0x41, 0x00, 0x30, 0x00, 0x00));
        assertEquals(ChipType.CHIP_CH9101U, detect(0x41, 0x00, 0x30));
        assertEquals(ChipType.CHIP_CH344Q, detect(0x41, 0x00, 0x11));
        assertEquals(ChipType.CHIP_CH343J, detect(0x41, 0x00, 0x2A));
        assertNull(detect(0x41, 0x00, 0x08));
    }

    @Test
    public void aFailedReadIsNotRememberedButAnAnswerIs() {
        // A one-byte version reply gives null, and the next call still reads the connection, which
        // shows nothing was cached.
        assertNull(detect(0x41));
        assertEquals(ChipType.CHIP_CH344L, ChipDetector.detectChip(new Replies().on(0x5F, 0x41, 0xC0), device));
        // Cached: a connection that answers nothing still gives the type.
        assertEquals(ChipType.CHIP_CH344L, ChipDetector.detectChip(new Replies(), device));
    }

    @Test
    public void theCh9143IsKnownByItsIdsAlone() {
        // Built with PID 0x55D6 and no configurations, and checked with a connection that answers
        // nothing, so only the ids can select the type.
        UsbDevice ch9143 = new UsbDevice.Builder("/dev/bus/usb/001/009", 0x1A86, 0x55D6, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[0], "9143", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "9143";
                    }
                });
        assertEquals(ChipType.CHIP_CH9143, ChipDetector.detectChip(new Replies(), ch9143));
    }

    /** Detects afresh from a version reply and, where given after 0xA9, the 0xA9 reply. */
    private ChipType detect(int... codes) {
        // Cleared so each call in a test detects afresh rather than returning the type found
        // earlier for the same device.
        ChipDetector.chipCache.clear();
        Replies replies = new Replies();
        int split = 0;
        // The first 0xA9 splits the list: detect(0x41, 0x08, 0xA9, 0xA0, 0xC0, 0x00) stops at
        // index 2, giving the version reply {0x41, 0x08} and the 0xA9 reply {0xA0, 0xC0, 0x00}. A
        // list without 0xA9 is all version reply and leaves 0xA9 unanswered.
        while (split < codes.length && codes[split] != 0xA9) {
            split++;
        }
        replies.on(0x5F, Arrays.copyOfRange(codes, 0, split));
        if (split < codes.length) {
            replies.on(0xA9, Arrays.copyOfRange(codes, split + 1, codes.length));
        }
        return ChipDetector.detectChip(replies, device);
    }

    /** A connection whose vendor reads answer fixed bytes per request; other requests fail. */
    private class Replies extends UsbDeviceConnection {
        private final Map<Integer, int[]> replies = new HashMap<>();

        Replies() {
            super(device);
        }

        Replies on(int request, int... reply) {
            replies.put(request, reply);
            return this;
        }

        /**
         * Overriding controlTransfer means the detector's vendor reads are answered here from the
         * map.
         */
        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                   int timeout) {
            // Only the low byte of the request is compared, matching the keys that on stores.
            int[] reply = replies.get(request & 0xFF);
            if (reply == null) {
                // -1 is controlTransfer's failure value, so an unanswered request looks like a
                // failed read.
                return -1;
            }
            for (int i = 0; i < reply.length; i++) {
                buffer[i] = (byte) reply[i];
            }
            // The reply's length is returned as the byte count read, which is how a short reply,
            // such as one byte, reaches the detector.
            return reply.length;
        }
    }
}
