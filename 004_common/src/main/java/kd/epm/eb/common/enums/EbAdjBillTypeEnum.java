/*
 * Lists the two budget adjustment bill types. Each pairs a multi-language name bridge with a
 * stored number code: "1" for adjust and "2" for adjpst.
 */
package kd.epm.eb.common.enums;

public enum EbAdjBillTypeEnum {
    adjust(getAdjust(), "1"),
    adjpst(getAdjpst(), "2");

    private MultiLangEnumBridge name;
    private String number;

    private static MultiLangEnumBridge getAdjpst() {
        return new MultiLangEnumBridge("预算调剂单", "EbAdjBillTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjust() {
        return new MultiLangEnumBridge("预算调整单", "EbAdjBillTypeEnum_0", "epm-eb-common");
    }

    EbAdjBillTypeEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * The text is loaded through the bridge on each call, and nothing is cached in the constant.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public String getNumber() {
        return this.number;
    }
}
