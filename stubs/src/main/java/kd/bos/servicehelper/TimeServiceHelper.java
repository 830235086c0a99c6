/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return null;
    }

    public static Object formatUserNow() {
        return null;
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date today() {
        return null;
    }

    public static Date parseUserTime(String value, long value2) throws java.text.ParseException {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
    }

    public static long getTimeStamp() {
        return 0L;
    }
}
