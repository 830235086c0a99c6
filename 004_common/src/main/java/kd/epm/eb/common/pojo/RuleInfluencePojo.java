/*
 * Mutable holder that pairs one RuleInfluenceTypeEnum value with a list of RuleInfluenceRowPojo
 * rows. Both fields start null, and the setters store the given references.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluencePojo {

    /**
     * 影响类型
     *
     */
    private RuleInfluenceTypeEnum ruleInfluenceTypeEnum;

    /**
     * 形态行数据
     *
     */
    private List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList;

    public RuleInfluenceTypeEnum getRuleInfluenceTypeEnum() {
        return ruleInfluenceTypeEnum;
    }

    public void setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum ruleInfluenceTypeEnum) {
        this.ruleInfluenceTypeEnum = ruleInfluenceTypeEnum;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are visible through this
     * object.
     */
    public List<RuleInfluenceRowPojo> getRuleInfluenceRowPojoList() {
        return ruleInfluenceRowPojoList;
    }

    public void setRuleInfluenceRowPojoList(List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList) {
        this.ruleInfluenceRowPojoList = ruleInfluenceRowPojoList;
    }
}
