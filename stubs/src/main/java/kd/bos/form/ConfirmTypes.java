/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class ConfirmTypes {
    public static Object Default;

    public static Object Save;
}
