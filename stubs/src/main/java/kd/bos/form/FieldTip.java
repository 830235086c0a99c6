/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class FieldTip {

    public FieldTip() {
    }

    public FieldTip(Object error, Object notNull, Object name, String localeValue) {
    }

    public String getFieldKey() {
        return null;
    }

    public static class FieldTipsLevel {
        public static Object Error;
    }


    public static class FieldTipsTypes {
        public static Object notNull;
    }

}
