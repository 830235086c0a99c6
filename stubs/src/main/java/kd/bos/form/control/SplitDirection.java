/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class SplitDirection {
    public static Object down;

    public static Object left;
    public static Object right;
}
