/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class MessageBoxOptions {
    public static Object YesNo;

    public static Object OKCancel;

    public static Object YesNoCancel;
    public static MessageBoxOptions None;
    public static final String OK = "OK";
}
