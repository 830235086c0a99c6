/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

public class QCP {

    public static String equals;
    public static String in;
    public static Object not_equals;
    public static String like;

    public static String not_in;
}
