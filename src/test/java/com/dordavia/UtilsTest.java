/*
 * Pins the behaviour of Utils.color, formatDuration and parseDuration, each with worked examples
 * and edge cases.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void colorTurnsAmpersandCodesIntoSectionSigns() {
        // An uppercase code letter is lowered (&L becomes §l), while an ampersand followed by a
        // space is kept.
        assertEquals("\u00A7aHi \u00A7lthere & \u00A7rX", Utils.color("&aHi &Lthere & &rX"));
        assertEquals("&zNo", Utils.color("&zNo"));
        assertEquals("", Utils.color(null));
    }

    @Test
    void formatDurationLeavesOutZeroUnits() {
        // 86,400,000 + 7,200,000 + 180,000 + 4,000 = 93,784,000 ms.
        assertEquals("1d 2h 3m 4s", Utils.formatDuration(93_784_000L));
        assertEquals("1h", Utils.formatDuration(3_600_000L));
        // Anything under one second, negative values included, prints as 0s.
        assertEquals("0s", Utils.formatDuration(999));
        assertEquals("0s", Utils.formatDuration(-5000));
    }

    @Test
    void parseDurationReadsUnitsAndGivesZeroForWhatItCannotRead() {
        assertEquals(86_400_000L, Utils.parseDuration("1d"));
        assertEquals(1_800_000L, Utils.parseDuration("30m"));
        // Surrounding spaces are trimmed and units combine case-insensitively: 2 h is 7,200,000 ms
        // and 30 m is 1,800,000 ms.
        assertEquals(9_000_000L, Utils.parseDuration(" 2H30m "));
        assertEquals(604_800_000L, Utils.parseDuration("1w"));
        // A bare number, an unknown unit, a negative value and an overflowing value all give 0.
        for (String bad : new String[] {null, "", "abc", "10", "5x", "-1d", "99999999999999999999d"}) {
            assertEquals(0L, Utils.parseDuration(bad), bad);
        }
    }
}
