package kd.epm.eb.business.analyzeReport.execute;

import java.util.List;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;

public class MultiResConditionExecutor {

    public void setExecutorList(List executorList) {
        // GAP: body to write
    }

    public void setCondition(MultiResultCondition conditionData) {
        // GAP: body to write
    }
}
