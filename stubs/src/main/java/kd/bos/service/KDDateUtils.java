/*
 * Stand-in of the platform's date utilities: the time zone of the platform (the JVM's).
 */
package kd.bos.service;

import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
