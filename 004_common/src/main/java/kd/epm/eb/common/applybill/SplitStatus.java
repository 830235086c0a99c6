/*
 * Lists the three split states, each with a localized display name and a stored string value.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum SplitStatus {
    /**
     * Values do not follow declaration order: NOTSPLIT is 0, SPLITEND is 1 and SPLITING is 2, so
     * match states by getValue rather than by ordinal.
     */
    NOTSPLIT(getNOTSPLIT(), "0"), SPLITING(getSPLITING(), "2"), SPLITEND(getSPLITEND(), "1");

    private MultiLangEnumBridge name;
    private String value;

    public String getName()
    {
        // Loads the text through the bridge on every call instead of caching it in the enum.
        return this.name.loadKDString();
    }

    public String getValue()
    {
        return this.value;
    }
    SplitStatus(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }
    private static MultiLangEnumBridge getNOTSPLIT() {
        return new MultiLangEnumBridge("未分解", "SplitStatus_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getSPLITING() {
        return new MultiLangEnumBridge("分解中", "SplitStatus_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getSPLITEND() {
        return new MultiLangEnumBridge("已分解", "SplitStatus_2", "epm-eb-common");
    }
}
