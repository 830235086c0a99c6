package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * Wraps a list of rule influence entries in one object. The setter stores the list reference as
 * given, and the getter returns that same reference.
 */
public class RuleInfluenceModelPojo {
    // 包括下列信息:方案编号,名称,模板id,模板名称,影响的公式个数
    private List<RuleInfluencePojo> ruleInfluencePojoList;

    public List<RuleInfluencePojo> getRuleInfluencePojoList() {
        return ruleInfluencePojoList;
    }

    public void setRuleInfluencePojoList(List<RuleInfluencePojo> ruleInfluencePojoList) {
        this.ruleInfluencePojoList = ruleInfluencePojoList;
    }
}
