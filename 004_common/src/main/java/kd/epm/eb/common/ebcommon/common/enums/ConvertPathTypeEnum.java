/*
 * Lists the kinds of translation path, each with a localized label and an int index from 1 to 3.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Description:
 * 折算路径类型
 */
public enum ConvertPathTypeEnum {

    /**
     * Each index is one more than its ordinal(): DIRECT has index 2 and ordinal 1. No lookup by
     * index is defined here.
     */
    NONE(getNONE(),1),
    DIRECT(getDIRECT(),2),
    SPECIAL(getSPECIAL(),3);

    public final MultiLangEnumBridge name;
    public final int index;

    ConvertPathTypeEnum(MultiLangEnumBridge name, int index) {
        this.name = name;
        this.index = index;
    }
    public String getName() {
        return this.name.loadKDString();
    }
    public int getIndex() {
        return this.index;
    }

    private static MultiLangEnumBridge getNONE() {
        return new MultiLangEnumBridge("无","ConvertPathTypeEnum_0","epm-eb-common");
    }
    private static MultiLangEnumBridge getDIRECT() {
        return new MultiLangEnumBridge("直接折算路径","ConvertPathTypeEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getSPECIAL() {
        return new MultiLangEnumBridge("特殊折算路径","ConvertPathTypeEnum_2","epm-eb-common");
    }

}
