package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.common.analysereport.pojo.condition.Condition;

public class ConditionRowExecutor extends ConditionExecutor {

    public void setConditionRow(Condition condition) {
        // GAP: body to write
    }
}
