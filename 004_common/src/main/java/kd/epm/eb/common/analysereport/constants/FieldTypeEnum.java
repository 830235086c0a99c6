package kd.epm.eb.common.analysereport.constants;

public enum FieldTypeEnum {
    DIMGROUP, CONDITION, TEXT;

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public static final FieldTypeEnum DIMMENSION = null;
}
