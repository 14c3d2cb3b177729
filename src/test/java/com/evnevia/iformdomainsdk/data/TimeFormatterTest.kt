/*
 * Checks that TimeFormatter.parseServerDateString reads yyyy-MM-dd HH:mm:ss as UTC and throws
 * ParseException for a day/month/year layout.
 */
package com.evnevia.iformdomainsdk.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.ParseException

class TimeFormatterTest {
    @Test
    fun `server dates are UTC and must have the server format`() {
        // 1577836800 s at the start of 2020, plus 86400 for one day and 11045 for 03:04:05, gives
        // 1577934245 s.
        assertEquals(1577934245000L, TimeFormatter.parseServerDateString("2020-01-02 03:04:05").time)
        try {
            TimeFormatter.parseServerDateString("02/01/2020")
            throw AssertionError("parsed a date of another format")
        } catch (expected: ParseException) {
        }
    }
}
