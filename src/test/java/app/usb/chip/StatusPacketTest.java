/*
 * Builds a chip driver with no device connection. It puts the chip type into ChipDetector's cache,
 * takes the driver for that type from DeviceKeys, gives it a chip entity and records its events.
 * Packets go straight to handleStatusPacket with a null connection, and the recorded events and
 * error counts are compared. forget() clears the cache after each test so a type set in one test
 * does not reach the next.
 */
package app.usb.chip;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lib.usb.control.DeviceKeys;
import standin.RecordedEvents;
import standin.StandInChip;
import usb.chip.ChipDetector;
import usb.chip.ChipType;

/**
 * How the CH340 and CH344 drivers read status packets into line-status and error events and
 * counts.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusPacketTest {
    private final RecordedEvents events = new RecordedEvents();

    @After
    public void forget() {
        ChipDetector.chipCache.clear();
    }

    @Test
    public void theCh340ReadsTheCodeFromByteZeroAndTheLinesFromByteTwo() {
        ChipDriver driver = driver(StandInChip.ch340(), ChipType.CHIP_CH341);
        driver.handleStatusPacket(null, 0, bytes(0x08, 0x00, 0x0A, 0x00), 4);
        driver.handleStatusPacket(null, 0, bytes(0x08, 0x00, 0x0A, 0x00), 4);
        driver.handleStatusPacket(null, 0, bytes(0x44, 0x00, 0x00, 0x00), 4);
        driver.handleStatusPacket(null, 0, bytes(0x02, 0x00, 0x00), 3);
        // ~0x0A & 0x0F = 0x05: the repeat is not reported and the short packet is dropped.
        assertEquals(List.of("0 false false true true", "0 frame"), new ArrayList<>(events));
        assertEquals(1, driver.getErrorCount(0, ErrorType.FRAME));
        assertEquals(0, driver.getErrorCount(0, ErrorType.OVERRUN));
        // Port 1, which the CH340 lacks, gives -3 instead of a count.
        assertEquals(-3, driver.getErrorCount(1, ErrorType.FRAME));
    }

    @Test
    public void theCh344lDropsPacketsWhoseFirstByteIsNotZero() {
        ChipDriver driver = driver(StandInChip.ch344(), ChipType.CHIP_CH344L);
        // A first byte of 0x01 makes the CH344L drop the packet, so the parity code in byte one is
        // counted once, from the next packet.
        driver.handleStatusPacket(null, 3, bytes(0x01, 0x04, 0x00, 0x00), 4);
        driver.handleStatusPacket(null, 3, bytes(0x00, 0x04, 0x00, 0x00), 4);
        driver.handleStatusPacket(null, 3, bytes(0x00, 0x08, 0x00, 0x07), 4);
        // Port 1 has no earlier state, so the same packet is reported again for it.
        driver.handleStatusPacket(null, 1, bytes(0x00, 0x08, 0x00, 0x07), 4);
        // Each port keeps its own last state.
        assertEquals(List.of("3 parity", "3 true false false false", "1 true false false false"),
                new ArrayList<>(events));
        assertEquals(1, driver.getErrorCount(3, ErrorType.PARITY));
    }

    @Test
    public void theCh344qTakesTheCodeFromByteOneWhateverByteZeroHolds() {
        ChipDriver driver = driver(StandInChip.ch344(), ChipType.CHIP_CH344Q);
        // Byte zero holds 0x01 here, and the CH344Q still reports the code from byte one.
        driver.handleStatusPacket(null, 0, bytes(0x01, 0x02, 0x00, 0x00), 4);
        assertEquals(List.of("0 overrun"), new ArrayList<>(events));
    }

    private ChipDriver driver(StandInChip chip, ChipType type) {
        // The type is cached for this device before the driver is built, and forget() removes it
        // afterwards.
        ChipDetector.chipCache.put(chip.device, type);
        ChipDriver driver = DeviceKeys.driverFor(type);
        driver.setChipEntity(DeviceKeys.createChipEntity(chip.device, type));
        driver.setListener(events);
        return driver;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values up to 0xFF can be written as ints.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
