/*
 * Lists the three separator characters offered for joining parts of an export file name, each
 * paired with a localized label.
 */
package kd.epm.eb.spread.report.excel.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportExportFileConcatEnum {
    UNDERLINE('_',getUnderLineDesc()),
    EN_DASH('-',getEnDashDesc()),
    DECIMAL_POINT('.',getDecimalPointDesc());


    private Character concatStr;

    private MultiLangEnumBridge desc;


    ReportExportFileConcatEnum(Character concatStr, MultiLangEnumBridge desc) {
        this.concatStr = concatStr;
        this.desc = desc;
    }

    public Character getConcatStr() {
        return concatStr;
    }

    /**
     * Enum constants are single shared instances, so this setter, like setDesc, changes the value
     * seen by every caller in the process.
     */
    public void setConcatStr(Character concatStr) {
        this.concatStr = concatStr;
    }

    /**
     * Resolves the label through the bridge on each call rather than keeping a fixed string.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Wraps the given text in a new bridge, replacing the one built at class load.
     */
    public void setDesc(String desc) {
        this.desc = new MultiLangEnumBridge(desc,"" ,"");
    }

    private static MultiLangEnumBridge getUnderLineDesc(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("下划线", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getEnDashDesc(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("减号", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getDecimalPointDesc(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("小数点", "", "epm-eb-formplugin");
        return mle;
    }

}
