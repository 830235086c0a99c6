/*
 * Three period offsets relative to the current one, each with a localized label and a signed
 * string index "-1", "0" or "1". Both fields are public and final, so callers may read them
 * directly or through the getters.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PeriodTypeEnum {
    PRE(getPRE(), "-1"),// 上期
    CURRENT(getCURRENT(), "0"),// 本期
    NEXT(getNEXT(), "1");// 下期

    public final MultiLangEnumBridge name;
    public final String index;

    private static MultiLangEnumBridge getNEXT() {
        return new MultiLangEnumBridge("下期", "PeriodTypeEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getCURRENT() {
        return new MultiLangEnumBridge("本期", "PeriodTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getPRE() {
        return new MultiLangEnumBridge("上期", "PeriodTypeEnum_6","epm-eb-common");
    }

    PeriodTypeEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Returns the loaded label, not the identifier that Enum.name() gives, such as PRE.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

}
