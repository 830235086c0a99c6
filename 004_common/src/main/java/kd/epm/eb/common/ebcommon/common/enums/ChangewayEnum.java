/*
 * Enumerates change-way types, each pairing a localized label with a string code read through
 * getOIndex.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Description:
 * 变动方式枚举
 */
public enum ChangewayEnum {

    /**
     * Codes are strings, not ordinals, and skip "1". Code "2" belongs to the second constant, so
     * ordinal() and the code cannot stand in for each other.
     */
    NONE(getNONE(), "0"),
    EARLYYEARADJUST(getEARLYYEARADJUST(), "2"),
    EARLYYEARTURN(getEARLYYEARTURN(), "3"),
    End(getEnd(), "4"),
    THIS(getTHIS(), "5"),
    CREATE(getCREATE(), "6"),
    ACCOUNT(getACCOUNT(), "7");

    /**
     * Both fields are public and final, so callers may read the bridge directly, but getName is
     * what turns it into text.
     */
    public final MultiLangEnumBridge name;
    public final String index;

    ChangewayEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getOIndex() {
        return this.index;
    }
    /**
     * Resource key suffixes run 0 to 6 in declaration order and do not follow the codes:
     * EARLYYEARADJUST has code "2" but key ChangewayEnum_1.
     */
    private static MultiLangEnumBridge getNONE() {
        return new MultiLangEnumBridge("无","ChangewayEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getEARLYYEARADJUST() {
        return new MultiLangEnumBridge("年初调整类","ChangewayEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getEARLYYEARTURN() {
        return new MultiLangEnumBridge("年初结转类","ChangewayEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getEnd() {
        return new MultiLangEnumBridge("期末类","ChangewayEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getTHIS() {
        return new MultiLangEnumBridge("本期类","ChangewayEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getCREATE() {
        return new MultiLangEnumBridge("增减变动类","ChangewayEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getACCOUNT() {
        return new MultiLangEnumBridge("折算影响类","ChangewayEnum_6","epm-eb-common");
    }

}
