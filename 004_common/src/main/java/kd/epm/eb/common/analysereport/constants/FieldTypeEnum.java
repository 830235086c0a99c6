package kd.epm.eb.common.analysereport.constants;

/**
 * The kind of a field shown in a function's layout: a dimension member, a member group, a
 * condition or plain text. Callers compare against getValue themselves.
 */
public enum FieldTypeEnum {
    DIMMENSION("1"),
    DIMGROUP("2"),
    CONDITION("3"),
    TEXT("4");

    private String value;

    private FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
