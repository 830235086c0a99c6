/*
 * Lists five template types keyed by number codes "0" to "4", each with a multilingual label
 * resolved when getName is called.
 */
package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    /**
     * BCMFIX and EBFIX use the same label text and resource key, so getName returns the same
     * string for both; only their numbers, "0" and "4", tell them apart.
     */
    BCMFIX(getBCMFIX(), "0"), DYNAMIC(getDYNAMIC(), "1"), MSN(getMSN(), "2"), BCMFLOAT(getBCMFLOAT(), "3"), EBFIX(getEBFIX(), "4");

    private MultiLangEnumBridge name;
    private String number;

    private BgTemplateTypeEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName()
    {
        return name.loadKDString();
    }

    public String getNumber()
    {
        return number;
    }

    private static MultiLangEnumBridge getBCMFIX() {
        return new MultiLangEnumBridge( "固定模板", "BgTemplateTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDYNAMIC() {
        return new MultiLangEnumBridge( "动态模板", "BgTemplateTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMSN() {
        return new MultiLangEnumBridge("工作底稿模板", "BgTemplateTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBCMFLOAT() {
        return new MultiLangEnumBridge("浮动模板", "BgTemplateTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEBFIX() {
        return new MultiLangEnumBridge("固定模板", "BgTemplateTypeEnum_0", "epm-eb-common");
    }

}
