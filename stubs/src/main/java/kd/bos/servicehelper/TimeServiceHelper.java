/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    /** The server's current time. */
    public static Date now() {
        return new Date();
    }

    /** The current time as the user reads it. */
    public static Object formatUserNow() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date parseUserTime(String timeText, long value2) throws java.text.ParseException {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeText);
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
