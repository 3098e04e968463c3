package com.selroria.common.util;

import java.util.TimeZone;

/**
 * Shifts millisecond times between the local time zone and UTC.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long convertLocalToUTC(long localTime) {
        // The offset includes daylight saving at that instant. For example, at UTC+2, a local time
        // of 14:00 becomes 12:00.
        return localTime - TimeZone.getDefault().getOffset(localTime);
    }

    public static long convertUTCToLocal(long utcTime) {
        // Adds the zone's offset at that UTC instant.
        return utcTime + TimeZone.getDefault().getOffset(utcTime);
    }
}
