/*
 * Enumerates version scheme types (copy and validation), each with a string value code and a
 * display text.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum  SchemeTypeEnum {

    /**
     * The text is loaded through ResManager once, during enum initialization, and is kept as a
     * plain String, not as a MultiLangEnumBridge.
     */
    COPY_SCHEME("0",getCopyStr()),//版本方案类型-复制类型
    DATA_VALIDATION("1",getDataValidationStr());//版本方案类型-生效类型

    private String value;
    private String type;

    SchemeTypeEnum(String value,String type){
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the constant's Java name, not its display text: "1" gives "DATA_VALIDATION", and an
     * unknown or null value gives null.
     */
    public static String getName(String value) {
        for (SchemeTypeEnum schemeTypeEnum : SchemeTypeEnum.values()) {
            if(schemeTypeEnum.value.equals(value)) {
                return schemeTypeEnum.name();
            }
        }
        return null;
    }

    private static String getCopyStr(){
        return ResManager.loadKDString("版本复制","SchemeTypeEnum_0","epm-eb-common",new Object[0]);
    }

    private static String getDataValidationStr(){
        return ResManager.loadKDString("版本生效","SchemeTypeEnum_1","epm-eb-common",new Object[0]);
    }
}
