/*
 * Opens the CH344 before each test, sets line parameters through UsbSerialManager or through
 * SerialConfigurator directly, and checks the two values of each port's request. Ports 0 to 3 use
 * the requests 0xA1, 0xA2, 0xB1 and 0xB2. The first value carries the line word in its high byte.
 * The second carries the factor in its high byte and the prescaler in its low byte.
 */
package app.usb.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.serial.UsbSerialPort;
import lib.usb.control.DeviceKeys;
import standin.StandInTest;
import usb.chip.ChipType;

/**
 * The line-control word, the baud divisor and the modem byte that SerialConfigurator sends for the
 * multi-port chips, as the stand-in CH344 receives them.
 */
public class SerialConfiguratorTest extends StandInTest {
    @Before
    public void open() throws Exception {
        assertTrue(manager.open(ch344.device));
    }

    @Test
    public void eachPortGetsItsRequestWithTheLineWordAndTheNearestDivisor() throws Exception {
        // 921600 takes the 12 MHz clock: divisor 13, factor 0xF3, prescaler 7.
        assertTrue(manager.setSerialParams(ch344.device, 0, 921600, 8, 1, 0, false));
        assertArrayEquals(new int[]{0xC38C, 0xF307}, ch344.lastWrite(0xA1));
        // 7100 baud: 750000 / 7100 = 105.6, and 106 is nearer, so the factor is 0x96.
        assertTrue(manager.setSerialParams(ch344.device, 1, 7100, 5, 1, 1, false));
        assertArrayEquals(new int[]{0xC88C, 0x9602}, ch344.lastWrite(0xA2));
        // 300 baud takes the slowest clock; mark parity with 8 data bits is 0x2B.
        assertTrue(manager.setSerialParams(ch344.device, 2, 300, 8, 1, 3, false));
        assertArrayEquals(new int[]{0xEB8C, 0xD900}, ch344.lastWrite(0xB1));
        // Space parity, 6 data bits, 2 stop bits.
        assertTrue(manager.setSerialParams(ch344.device, 3, 115200, 6, 2, 4, false));
        assertArrayEquals(new int[]{0xFD8C, 0xCC03}, ch344.lastWrite(0xB2));
    }

    @Test
    public void fastRatesAreAWordOnTheFastChipsAndUnencodableRatesFail() throws Exception {
        UsbSerialPort port = manager.connections.get(ch344.device);
        int before = ch344.writes.size();
        // 24000000 baud cannot be encoded, so setSerialParams returns false and the write count is
        // unchanged: nothing is sent on a failure.
        assertFalse(manager.setSerialParams(ch344.device, 0, 24000000, 8, 1, 0, false));
        assertEquals(before, ch344.writes.size());

        // 3000000 / 200 = 15000 = 0x3A98 on a CH344Q.
        assertTrue(SerialConfigurator.configure(port.connection, ch344.device, 0, 3000000, 8, 1, 0, false,
                DeviceKeys.createChipEntity(ch344.device, ChipType.CHIP_CH344Q)));
        // A CH344Q chip entity passed straight to configure takes the word encoding. 15000, or
        // 0x3A98, is sent low byte first as 0x983A.
        assertArrayEquals(new int[]{0xC38C, 0x983A}, ch344.lastWrite(0xA1));
    }

    @Test
    public void softFlowSetsAndClearsItsBitsBesideDtr() throws Exception {
        // DTR set first gives 0x01. Turning flow control on adds 0xC0 to the same modem byte, and
        // turning it off clears those bits back to 0x01, so DTR survives both.
        assertTrue(manager.setDtr(ch344.device, 2, true));
        assertTrue(manager.setSerialParams(ch344.device, 2, 9600, 8, 1, 0, true));
        assertArrayEquals(new int[]{0xC1, 2}, ch344.lastWrite(0xA4));
        assertTrue(manager.setSerialParams(ch344.device, 2, 9600, 8, 1, 0, false));
        assertArrayEquals(new int[]{0x01, 2}, ch344.lastWrite(0xA4));
    }
}
