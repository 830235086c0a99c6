/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class MessageBoxResult {
    public static Object Yes;
    public static Object Cancel;

    public static class Cancel {
    }


    public static class Yes {
    }


    public static class No {

        public static int getValue() {
            return 0;
        }
    }

    public static MessageBoxResult No;
    public static final MessageBoxResult OK = null;

    public Object getValue() {
        return null;
    }

    public Object name() {
        return null;
    }
}
