/*
 * Opens both chips through UsbSerialManager before each test, then runs each job through the
 * manager. It checks what the chips recorded: request values through lastWrite by request code,
 * and register contents through register. Data and status come back through each device's
 * UsbSerialPort in manager.connections, which port() fetches and asserts is present. The CH340
 * reports as CHIP_CH341 with one port, and the CH344 as CHIP_CH344L with four.
 */
package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.serial.UsbSerialPort;
import app.usb.chip.ErrorType;
import driver.gpio.GpioDirection;
import driver.gpio.GpioLevel;
import driver.gpio.GpioStatus;
import standin.RecordedEvents;
import standin.StandInChip;
import standin.StandInTest;
import usb.chip.ChipType;
import usb.exception.UsbOperationException;

/**
 * The USB jobs through UsbSerialManager, on the stand-in CH340 and CH344.
 */
public class UsbSerialManagerTest extends StandInTest {
    @Before
    public void open() throws Exception {
        // Both devices stay open in every test unless the test closes one.
        assertTrue(manager.open(ch340.device));
        assertTrue(manager.open(ch344.device));
    }

    @Test
    public void opensTheSupportedDevicesWithTheirChipsAndPorts() throws Exception {
        assertEquals(2, manager.findSupportedDevices().size());
        assertEquals(ChipType.CHIP_CH341, manager.getChipInfo(ch340.device));
        assertEquals(ChipType.CHIP_CH344L, manager.getChipInfo(ch344.device));
        assertEquals(1, manager.getPortCount(ch340.device));
        assertEquals(4, manager.getPortCount(ch344.device));
        assertTrue(manager.isOpened(ch344.device));
    }

    @Test
    public void aChipThatIsNotDetectedIsRefusedAndItsConnectionClosed() throws Exception {
        manager.closeDevice(ch340.device);
        // The version bytes change after the close, so the next open fails detection. It must
        // throw UsbOperationException and leave no connection open on the chip.
        ch340.version = new byte[]{0x41, 0x05};
        try {
            manager.open(ch340.device);
            fail("0x41 0x05 is no known chip");
        } catch (UsbOperationException expected) {
        }
        assertFalse(manager.isOpened(ch340.device));
        assertEquals(0, ch340.openConnections);
    }

    @Test
    public void bytesSentComeBackThroughTheListenerOrReadData() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Events go through a blocking queue so the test can wait for them. poll returns null
        // after 5 seconds, which fails the comparison.
        port(ch344).listener = (serialId, data, length) ->
                received.add(serialId + ":" + new String(data, 0, length));
        byte[] hello = "hello".getBytes();
        // writeData returns the number of bytes written, and the echo arrives tagged with port 2.
        assertEquals(5, manager.writeData(ch344.device, 2, hello, hello.length, 1000));
        assertEquals("2:hello", received.poll(5, TimeUnit.SECONDS));

        assertEquals(3, manager.writeData(ch340.device, 0, "abc".getBytes(), 3, 1000));
        byte[] buffer = new byte[16];
        // readData returns the number of bytes copied into buffer. Once "abc" is consumed, a 50 ms
        // read finds nothing and returns 0.
        int count = manager.readData(ch340.device, 0, buffer, buffer.length, 5000);
        assertEquals("abc", new String(buffer, 0, count));
        assertEquals(0, manager.readData(ch340.device, 0, buffer, buffer.length, 50));
    }

    @Test
    public void lineParametersReachTheChipAndAPortOutOfRangeIsRefused() throws Exception {
        assertTrue(manager.setSerialParams(ch344.device, 3, 9600, 7, 2, 2, false));
        // Port 3 is request 0xB2; 7 data bits, even parity and 2 stop bits give 0xDE, and 9600
        // baud prescaler 2 with divisor 78 gives 0xB202.
        assertArrayEquals(new int[]{0xDE8C, 0xB202}, ch344.lastWrite(0xB2));

        // 115200 8N1 on the CH340 goes out on request 0xA1.
        assertTrue(manager.setSerialParams(ch340.device, 0, 115200, 8, 1, 0, false));
        assertArrayEquals(new int[]{0xC39C, 0xCC83}, ch340.lastWrite(0xA1));
        try {
            // Index 1 is past the CH340's single port, so the manager throws instead of returning
            // false.
            manager.setSerialParams(ch340.device, 1, 115200, 8, 1, 0, false);
            fail("the CH340 has one port");
        } catch (UsbOperationException expected) {
        }
    }

    @Test
    public void dtrRtsAndBreakDriveTheirOwnLines() throws Exception {
        assertTrue(manager.setDtr(ch344.device, 1, true));
        // The CH344's modem byte goes on request 0xA4, with the port as the second value. Each
        // call keeps the other line's bit: DTR then RTS gives 0x03, and clearing DTR leaves 0x02.
        assertArrayEquals(new int[]{0x01, 1}, ch344.lastWrite(0xA4));
        assertTrue(manager.setRts(ch344.device, 1, true));
        assertArrayEquals(new int[]{0x03, 1}, ch344.lastWrite(0xA4));
        assertTrue(manager.setDtr(ch344.device, 1, false));
        assertArrayEquals(new int[]{0x02, 1}, ch344.lastWrite(0xA4));
        assertTrue(manager.setBreak(ch344.device, 1, true));
        assertArrayEquals(new int[]{1, 1}, ch344.lastWrite(0xA5));

        // The CH340 drives its lines low through the complement: DTR is 0x40, RTS 0x20.
        assertTrue(manager.setDtr(ch340.device, 0, true));
        // With RTS added the active bits are 0x60, still sent as a complement. The second value is
        // 0 for the only port.
        assertArrayEquals(new int[]{~0x40 & 0xFFFF, 0}, ch340.lastWrite(0xA4));
        assertTrue(manager.setRts(ch340.device, 0, true));
        assertArrayEquals(new int[]{~0x60 & 0xFFFF, 0}, ch340.lastWrite(0xA4));
        // The CH340 shows break in register 0x1805 rather than in a request: off leaves 0x4001
        // there and on clears it to 0.
        assertTrue(manager.setBreak(ch340.device, 0, false));
        assertEquals(0x4001, ch340.register(0x1805));
        assertTrue(manager.setBreak(ch340.device, 0, true));
        assertEquals(0, ch340.register(0x1805));
    }

    @Test
    public void statusPacketsGiveLineStatusAndErrorCounts() throws Exception {
        RecordedEvents events = new RecordedEvents();
        // RecordedEvents renders each event as text: the port and then either four line flags or
        // the error's name.
        port(ch344).statusListener = events;
        // Lines are the inverted low nibble of the last byte: 0x05 leaves CTS (8) and DSR (2).
        ch344.injectStatus(2, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x05);
        assertEquals("2 true true false false", events.poll(5, TimeUnit.SECONDS));
        // A second packet from port 2 gives an overrun. The count is kept per port, so port 1
        // stays at 0.
        ch344.injectStatus(2, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x00);
        assertEquals("2 overrun", events.poll(5, TimeUnit.SECONDS));
        assertEquals(1, manager.getErrorCount(ch344.device, 2, ErrorType.OVERRUN));
        assertEquals(0, manager.getErrorCount(ch344.device, 1, ErrorType.OVERRUN));
    }

    @Test
    public void gpioRoundTripOnTheCh344AndRefusalOnTheCh340() throws Exception {
        // Pin 9 must be enabled as an output before it is written, and reading it back returns the
        // written level. Pins never set, such as 8, stay disabled.
        assertTrue(manager.supportsGpio(ch344.device));
        assertEquals(12, manager.getGpioCount(ch344.device));
        assertTrue(manager.setGpio(ch344.device, 9, true, GpioDirection.OUT));
        assertTrue(manager.writeGpio(ch344.device, 9, GpioLevel.HIGH));
        assertEquals(GpioLevel.HIGH, manager.readGpio(ch344.device, 9));
        List<GpioStatus> pins = manager.getGpioPins(ch344.device);
        assertEquals(12, pins.size());
        assertTrue(pins.get(9).enabled);
        assertEquals(GpioDirection.OUT, pins.get(9).dir);
        assertFalse(pins.get(8).enabled);
        try {
            // Writing to a pin that is not an enabled output throws. The test checks only that an
            // exception occurs.
            manager.writeGpio(ch344.device, 8, GpioLevel.HIGH);
            fail("pin 8 is not an enabled output");
        } catch (Exception expected) {
        }
        try {
            // Asking the CH340 for pins throws rather than returning an empty list.
            manager.getGpioPins(ch340.device);
            fail("the CH340 has no GPIO");
        } catch (Exception expected) {
        }
    }

    @Test
    public void closeAndUnplugStopTheDevice() throws Exception {
        manager.closeDevice(ch340.device);
        assertFalse(manager.isOpened(ch340.device));

        // Unplugging is handled on the main looper, so the looper is idled first. With the CH340
        // closed above, the manager then holds no connections.
        ch344.unplug();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isOpened(ch344.device));
        assertTrue(manager.connections.isEmpty());
    }

    private UsbSerialPort port(StandInChip chip) {
        UsbSerialPort port = manager.connections.get(chip.device);
        assertNotNull(port);
        return port;
    }
}
