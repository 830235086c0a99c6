/*
 * Describes one batch edit of rules: the model and business model they belong to, the ids of the
 * rules to change, and the range members to apply. The class only stores these values; it does not
 * check that the rule ids belong to the model.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;

/**
 * 规则批改 pojo
 */

public class RuleBatchModifyPojo {
    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * The list is stored as given, so it may be null, empty, or contain duplicate ids.
     */
    private List<Long> ruleIdLongList;

    private List<RuleRangMemberPojo> ruleRangMemberPojoList;


    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
