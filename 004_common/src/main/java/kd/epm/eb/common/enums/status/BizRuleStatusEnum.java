/*
 * Defines two origins of a business rule: written by hand by the user, or produced from an account
 * rule formula. Each constant pairs a multilingual label with a string index, "0" or "1". Callers
 * read both values directly from the public final fields, because the enum has no getter or lookup
 * method.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum BizRuleStatusEnum {
    /**
     * 用户手工编写
     */
    WRITING_BY_HAND(getWRITING_BY_HAND(), "0"),
    /**
     * 科目规则公式
     */
    ACCOUNT_RULE_FORMULA(getACCOUNT_RULE_FORMULA(),"1");

    public final MultiLangEnumBridge name;
    public final String index;

    BizRuleStatusEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getWRITING_BY_HAND() {
        return new MultiLangEnumBridge("用户手工编写", "BizRuleStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getACCOUNT_RULE_FORMULA() {
        return new MultiLangEnumBridge("科目规则公式", "BizRuleStatusEnum_1", "epm-eb-common");
    }
}
