/*
 * Separates account-balance data from cash-flow data with two constants, each holding a plain
 * identifier, a string code and a localized display text.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AcctTypeEnum {

    ACCT("ACCT", "1", getAcct()),
    ACCTCF("ACCTCF", "2", getAcctcf());

    /**
     * Holds the same text as the constant's own name, "ACCT" or "ACCTCF". getName returns this
     * field; the localized text comes from getText.
     */
    public final String name;
    public final String index;
    public final MultiLangEnumBridge text;

    AcctTypeEnum(String name, String index, MultiLangEnumBridge text) {
        this.name = name;
        this.index = index;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text.loadKDString();
    }

    private static MultiLangEnumBridge getAcct() {
        return new MultiLangEnumBridge("科目余额", "AcctTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAcctcf() {
        return new MultiLangEnumBridge("现金流量", "AcctTypeEnum_1", "epm-eb-common");
    }

}
