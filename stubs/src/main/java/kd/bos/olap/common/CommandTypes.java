/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

public class CommandTypes {
    public static Object create;
    public static Object alter;
    public static Object drop;
    public static Object repair;
}
