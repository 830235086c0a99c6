/*
 * Maps the two uses of a dimension in the template, item statistics and linked business plan, to a
 * localized description, a string code ("1" or "2") and the key of the folding panel that shows
 * it, taken from ApplyTemplateCfgConstants. getUseTypByValue turns a stored code back into its
 * constant.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申报模板中维度用途
 */
public enum DimUseTypeEnum {

    /**
     * 分项统计维度
     */
    STATISTICS(DimUseTypeEnum.getStatisticsDesc(), "1", ApplyTemplateCfgConstants.FLEXPANEL_STATISTICS),
    /**
     * 关联业务计划维度
     */
    BUSINESS_PLAN(DimUseTypeEnum.getBusinessPlanDesc(), "2", ApplyTemplateCfgConstants.FLEXPANEL_BUSINESSPLAN);

    private final MultiLangEnumBridge desc;
    private final String value;
    private final String panelKey;

    DimUseTypeEnum(MultiLangEnumBridge desc, String value, String panelKey) {
        this.desc = desc;
        this.value = value;
        this.panelKey = panelKey;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getPanelKey() {
        return panelKey;
    }

    private static MultiLangEnumBridge getStatisticsDesc() {
        return new MultiLangEnumBridge("分项统计维度", "DimUseTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBusinessPlanDesc() {
        return new MultiLangEnumBridge("关联业务计划维度", "DimUseTypeEnum_1", "epm-eb-common");
    }

    /**
     * Scans both constants; for example, "2" gives BUSINESS_PLAN, while any unlisted code gives
     * null, so callers must check the result.
     */
    public static DimUseTypeEnum getUseTypByValue(String value) {
        DimUseTypeEnum[] values = DimUseTypeEnum.values();
        for (DimUseTypeEnum typeEnum : values) {
            if (StringUtils.equals(typeEnum.getValue(), value)) {
                return typeEnum;
            }
        }
        return null;
    }
}
