/*
 * Lists the three analysis types, each pairing a multilingual description with a string value;
 * getEnumByValue maps a stored value back to its constant.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AnalyseType {
    /**
     * 全部
     */
    ALL(getAll(), "0"),
    /**
     * 预算执行分析
     */
    EXECUTE(getExecute(), "execute"),
    /**
     * 预算多维分析
     */
    MULTI_DIM(getMultiDim(), "multidim");

    AnalyseType(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    private final MultiLangEnumBridge desc;
    private final String value;

    public String getDesc() {
        return this.desc.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order; a value with no match, including null, returns
     * null, so callers must check the result.
     */
    public static AnalyseType getEnumByValue(String value) {
        for (AnalyseType analyseType : AnalyseType.values()) {
            if (analyseType.getValue().equals(value)) {
                return analyseType;
            }
        }
        return null;
    }

    /**
     * The descriptions come from static methods rather than static fields, since enum constants
     * are created before other static fields of the enum are initialized.
     */
    private static MultiLangEnumBridge getAll() {
        return new MultiLangEnumBridge("全部", "AnalyseType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecute() {
        return new MultiLangEnumBridge("预算执行分析", "AnalyseType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMultiDim() {
        return new MultiLangEnumBridge("预算多维分析", "AnalyseType_2", "epm-eb-common");
    }
}
