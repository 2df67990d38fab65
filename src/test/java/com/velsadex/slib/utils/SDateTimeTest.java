/*
 * Checks SDateTime day numbers in the JVM default time zone. Each test sets a zone and builds
 * local epoch seconds with localEpoch. It then asserts that getDepoch (epoch second to day number)
 * and getDayBeginEpoch (day number to first second) agree, including on daylight-saving change
 * days. The default zone is global state, so it is saved when the instance is created and restored
 * after every test.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class SDateTimeTest {
    /**
     * JUnit 4 makes a new instance for each test method, so this holds the zone from before that
     * test changed it.
     */
    private final TimeZone mSavedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mSavedZone);
    }

    /**
     * Gives epoch seconds for a wall-clock time in the current default zone. The month is
     * zero-based, as Calendar expects, so Calendar.MAY is 4.
     */
    private static int localEpoch(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        // Without clear() the milliseconds of the current time would stay in the Calendar, and
        // results would not fall on whole seconds.
        c.clear();
        c.set(y, m, d, h, min, 0);
        return (int)(c.getTimeInMillis() / 1000L);
    }

    @Test
    public void lateEveningBelongsToThatLocalDay() {
        // Tokyo is UTC+9 with no DST. Local 2021-05-10 00:00 is 15:00 UTC on May 9, so a count of
        // UTC days would put it on the wrong day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        int day = SDateTime.getDepoch(localEpoch(2021, Calendar.MAY, 10, 0, 0));
        assertEquals(day, SDateTime.getDepoch(localEpoch(2021, Calendar.MAY, 10, 23, 30)));
        assertEquals(day + 1, SDateTime.getDepoch(localEpoch(2021, Calendar.MAY, 11, 0, 0)));
        assertEquals(localEpoch(2021, Calendar.MAY, 10, 0, 0), SDateTime.getDayBeginEpoch(day));
        // day numbers count from the local 1970-01-01
        assertEquals(1, SDateTime.getDepoch(localEpoch(1970, Calendar.JANUARY, 2, 0, 30)));
    }

    @Test
    public void zeroMeansNowAndToday() {
        int now = SDateTime.getEpochTime();
        int begin = SDateTime.getDayBeginEpoch(0);
        assertEquals(SDateTime.getDepoch(now), SDateTime.getDepoch(0));
        // 90000 seconds is 25 hours, the longest day a DST change can give.
        assertTrue(begin <= now && now < begin + 90000);
    }

    @Test
    public void dayBeginAndDayNumberInvertOnDstDays() {
        // New York: DST from 02:00; Sao Paulo in 2018: DST from midnight (2018-11-04 has no 00:00)
        for (String zone : new String[]{"America/New_York", "America/Sao_Paulo"}) {
            // On 2018-11-04 in Sao Paulo, local midnight does not exist, so that day must begin at
            // the first instant that exists.
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            int first = SDateTime.getDepoch(localEpoch(2018, Calendar.JANUARY, 1, 12, 0));
            // Walks 366 day numbers from 2018-01-01, which covers both DST changes of each zone.
            for (int d = first; d < first + 366; d++) {
                int begin = SDateTime.getDayBeginEpoch(d);
                assertEquals(zone + " day " + d, d, SDateTime.getDepoch(begin));
                // The second before begin must fall in the previous day, so begin is the first
                // second of day d and not just a second inside it.
                assertEquals(zone + " day " + d, d, SDateTime.getDepoch(begin - 1) + 1);
                int len = SDateTime.getDayBeginEpoch(d + 1) - begin;
                // 82800, 86400 and 90000 seconds are 23, 24 and 25 hours.
                assertTrue(zone + " day " + d + " len " + len, len == 82800 || len == 86400 || len == 90000);
            }
            int spring = SDateTime.getDepoch(localEpoch(2018, Calendar.MARCH, 11, 12, 0));
            if (zone.equals("America/New_York")) {
                // On 2018-03-11 New York skips 02:00 to 03:00, so that day is 23 hours long.
                assertEquals(82800, SDateTime.getDayBeginEpoch(spring + 1) - SDateTime.getDayBeginEpoch(spring));
                assertEquals(spring, SDateTime.getDepoch(localEpoch(2018, Calendar.MARCH, 11, 23, 30)));
            }
        }
    }
}
