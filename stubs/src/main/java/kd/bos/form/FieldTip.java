/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class FieldTip {

    public FieldTip() {
    }

    private String fieldKey;

    /** A tip on the field named (its level, type and message). */
    public FieldTip(Object error, Object notNull, Object name, String localeValue) {
        this.fieldKey = name == null ? null : String.valueOf(name);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public static class FieldTipsLevel {
        public static Object Error;
    }


    public static class FieldTipsTypes {
        public static Object notNull;
    }

}
