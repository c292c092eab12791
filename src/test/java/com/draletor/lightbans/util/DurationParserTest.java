/*
 * Checks that DurationParser.parse accepts only strings made wholly of number and unit pairs, or a
 * permanent keyword, and gives an empty Optional otherwise. It also checks that format writes the
 * largest units first.
 */
package com.draletor.lightbans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void readsUnitsInAnyCombination() {
        // 2h30m is 7200 + 1800 = 9000 seconds.
        assertEquals(Optional.of(Duration.ofSeconds(9000)), DurationParser.parse("2h30m"));
        // "mo" means 30 days, apart from "m" for minutes.
        assertEquals(Optional.of(Duration.ofDays(30)), DurationParser.parse("1mo"));
        assertEquals(Optional.of(Duration.ofDays(365 + 7)), DurationParser.parse("1Y1W"));
    }

    @Test
    void permanentIsZero() {
        assertEquals(Optional.of(Duration.ZERO), DurationParser.parse("perm"));
        assertEquals(Optional.of(Duration.ZERO), DurationParser.parse("Permanent"));
    }

    @Test
    void rejectsWhatIsNotWhollyADuration() {
        // A bare number, a zero amount, trailing text and amounts that overflow a long all give an
        // empty Optional rather than an exception.
        for (String value : new String[]{"spam", "10", "0m", "2hx30m", "1d!", "99999999999999999999s", "9223372036854775807y"}) {
            assertTrue(DurationParser.parse(value).isEmpty(), value);
        }
    }

    @Test
    void formatsLargestUnitsFirst() {
        // 90061 seconds is 86400 + 3600 + 60 + 1.
        assertEquals("1d 1h 1m 1s", DurationParser.format(Duration.ofSeconds(90061)));
        assertEquals("Never", DurationParser.format(null));
    }
}
