package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum OutputTypeEnum {
    DEFAULT;

    public int getCode() {
        // GAP: body to write
        return 0;
    }
}
