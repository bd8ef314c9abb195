/* Stand-in of the host platform, for running the module here. */
package kd.bos.service;

import java.util.TimeZone;

/** Dates of the platform: the system time zone is the JVM's. */
public class KDDateUtils {
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
