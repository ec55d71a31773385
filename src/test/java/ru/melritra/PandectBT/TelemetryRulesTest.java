/*
 * Checks where HelpMethods' parsers switch between a value and null: the telemetry1 level byte
 * inside or outside 0..2, frames that are too short or null, and each record parser fed one byte
 * short of its full length and then exactly that length.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.melritra.PandectBT.helper.HelpMethods;

/** The parsing rules the control screen rests on (HelpMethods reads its tables from the app's resources). */
@RunWith(RobolectricTestRunner.class)
public class TelemetryRulesTest {
    @Test
    public void telemetry1RejectsALevelOutOfRangeAndAFrameEndingBeforeTheBeacons() {
        // The frame is 144 bytes of zeros, so only byte 74 (the level) varies: 2 parses, while 3
        // and -1 (0xFF) give null.
        byte[] frame = new byte[144];
        frame[74] = 2;
        assertNotNull(HelpMethods.parseTelemetry1(frame));
        frame[74] = 3;
        assertNull(HelpMethods.parseTelemetry1(frame));
        frame[74] = -1;
        assertNull(HelpMethods.parseTelemetry1(frame));
        assertNull(HelpMethods.parseTelemetry1(new byte[8]));
        assertNull(HelpMethods.parseTelemetry1(null));
    }

    @Test
    public void recordParsersGiveNullForInputShorterThanTheirRecords() {
        // The lengths are record size times count: 90 = 5 × 18 and 80 = 5 × 16 for beacons, 72 = 4
        // × 18 and 64 = 4 × 16 for relays, and 18 or 16 for the single sub-hood record.
        assertNull(HelpMethods.parseBeaconManufactureData(new byte[89]));
        assertEquals(5, HelpMethods.parseBeaconManufactureData(new byte[90]).size());
        assertNull(HelpMethods.parseBeaconSerialData(new byte[79]));
        assertEquals(5, HelpMethods.parseBeaconSerialData(new byte[80]).size());
        assertNull(HelpMethods.parseRelayManufactureData(new byte[71]));
        assertEquals(4, HelpMethods.parseRelayManufactureData(new byte[72]).size());
        assertNull(HelpMethods.parseRelaySerialData(new byte[63]));
        assertEquals(4, HelpMethods.parseRelaySerialData(new byte[64]).size());
        assertNull(HelpMethods.parseSubHoodManufactureData(new byte[17]));
        assertNotNull(HelpMethods.parseSubHoodManufactureData(new byte[18]));
        assertNull(HelpMethods.parseSubHoodSerialData(new byte[15]));
        assertNotNull(HelpMethods.parseSubHoodSerialData(new byte[16]));
    }
}
