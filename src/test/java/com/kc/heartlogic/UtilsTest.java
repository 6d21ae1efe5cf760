/*
 * Checks that roundToPrecision rounds to the given decimals. It also checks that Utils' time
 * conversions keep the same instant while the default zone is in daylight saving time.
 */
package com.kc.heartlogic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void roundToPrecisionRoundsToTheGivenDecimals() {
        assertEquals(1.23f, Utils.roundToPrecision(1.23456, 2), 0);
        // 2.6789 must become 2.68, so the value is rounded, not truncated to 2.67.
        assertEquals(2.68f, Utils.roundToPrecision(2.6789, 2), 0);
    }

    @Test
    public void timesKeepTheirInstantInDaylightSavingTime() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old default is saved here
        // and restored in the finally block for later tests.
        TimeZone zone = TimeZone.getDefault();
        // one of the two is in daylight saving time on any day
        boolean northInDst = ZoneId.of("Europe/Berlin").getRules().isDaylightSavings(Instant.now());
        TimeZone.setDefault(TimeZone.getTimeZone(northInDst ? "Europe/Berlin" : "Australia/Sydney"));
        try {
            long now = System.currentTimeMillis();
            assertEquals(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(now), Utils.UtcInstantToDateString(now, "HH:mm"));
            assertEquals(now, Utils.LocToUtc(now));
            // the NTP host does not resolve in tests, so this is the device clock
            assertEquals(now, Utils.setUtcInstant(), 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
