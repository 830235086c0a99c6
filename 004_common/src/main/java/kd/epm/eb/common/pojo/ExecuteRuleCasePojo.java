/*
 * Carries the input for an execute-rule scenario: the model and business model ids, the id of the
 * chosen scenario, and the list of rule release changes. All its setters return void, so it is
 * filled one statement at a time.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * 执行规则情景
 */

public class ExecuteRuleCasePojo {
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long selectedExecuteRuleCaseIdLong;
    /**
     * The setter stores the list reference as passed, so changes the caller later makes through
     * that reference show up here too.
     */
    private List<RuleReleaseChangePojo> ruleReleaseChangePojoList;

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

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public void setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
    }

    public List<RuleReleaseChangePojo> getRuleReleaseChangePojoList() {
        return ruleReleaseChangePojoList;
    }

    public void setRuleReleaseChangePojoList(List<RuleReleaseChangePojo> ruleReleaseChangePojoList) {
        this.ruleReleaseChangePojoList = ruleReleaseChangePojoList;
    }
}
