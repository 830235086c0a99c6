/*
 * Lists the states a rule execution can show on a page, each pairing a localized label with a
 * string code. Declaration order does not follow the codes: LASTEXECUTED and LASTSUCCESS come
 * first but carry "5" and "6". As a result, ordinal() and values() order differ from the codes "1"
 * to "6".
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description: 页面执行规则状态Enum
 */
public enum BRExecStatusEnum {

    LASTEXECUTED(getLASTEXECUTED(), "5"),    // 最近执行
    LASTSUCCESS(getLASTSUCCESS(), "6"),      // 最新一次成功
    SUCCESS(getSUCCESS(), "1"),              // 成功
    FAILED(getFAILED(), "2"),                // 失败
    EXECUTING(getEXECUTING(), "3"),          // 执行中
    UNEXECUTED(getUNEXECUTED(),"4");         // 待执行

    /**
     * Holds the label bridge despite its name; the code is in index.
     */
    public final MultiLangEnumBridge value;

    public final String index;

    BRExecStatusEnum(MultiLangEnumBridge value, String index) {
        this.value = value;
        this.index = index;
    }

    /**
     * Resolves the label on each call, so the text follows the current language.
     */
    public String getValue() {
        return value.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    private static MultiLangEnumBridge getLASTEXECUTED() {
        return new MultiLangEnumBridge("最近执行", "BRExecStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getLASTSUCCESS() {
        return new MultiLangEnumBridge("最新一次成功", "BRExecStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSUCCESS() {
        return new MultiLangEnumBridge("成功", "BRExecStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFAILED() {
        return new MultiLangEnumBridge("失败", "BRExecStatusEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXECUTING() {
        return new MultiLangEnumBridge("执行中", "BRExecStatusEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNEXECUTED() {
        return new MultiLangEnumBridge("待执行", "BRExecStatusEnum_5", "epm-eb-common");
    }
}
