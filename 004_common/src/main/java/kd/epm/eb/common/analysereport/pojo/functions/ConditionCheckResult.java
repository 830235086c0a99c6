/*
 * Validation result that carries, alongside the collected error text, the judge condition being
 * checked.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

public class ConditionCheckResult extends CheckResult {
    private JudgeCondition condition;

    public JudgeCondition getCondition() {
        return condition;
    }

    public void setCondition(JudgeCondition condition) {
        this.condition = condition;
    }
}
