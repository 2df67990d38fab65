package com.velsadex.slib.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Epochs are seconds since 1970-01-01 UTC. A depoch is a local day number: days since the local
 * 1970-01-01 in the default time zone, so a moment at 23:30 belongs to that local day.
 */
public class SDateTime {
    private static final long DAY_MS = 86400000L;

    public static int getEpochTime() {
        return (int)(System.currentTimeMillis() / 1000L);
    }

    /** the local day number of epoch; 0 means now */
    public static int getDepoch(int epoch) {
        long ms = epoch == 0 ? System.currentTimeMillis() : epoch * 1000L;
        long local = ms + TimeZone.getDefault().getOffset(ms);
        return (int)Math.floor((double)local / DAY_MS);
    }

    /** the epoch of the local midnight that begins day depoch; 0 means today */
    public static int getDayBeginEpoch(int depoch) {
        if (depoch == 0) depoch = getDepoch(0);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(depoch * DAY_MS);
        Calendar local = Calendar.getInstance();
        local.clear();
        // lenient: a midnight skipped by a DST change becomes the first hour of that day
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return (int)(local.getTimeInMillis() / 1000L);
    }
}
