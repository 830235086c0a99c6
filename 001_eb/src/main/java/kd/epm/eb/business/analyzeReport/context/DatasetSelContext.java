package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import java.util.Set;

public class DatasetSelContext {

    public Map<Long, Set<String>> getRefFunctionDimOnDataset() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Set<String>> getRefParamDimOnDataset() {
        // GAP: body to write
        return null;
    }

    public Object getConditionExecutorMap() {
        // GAP: body to write
        return null;
    }

    public void setDimGroupExecutorMap(Object dimMemberGroup) {
        // GAP: body to write
    }

    public void setConditionExecutorMap(Object conditionMap) {
        // GAP: body to write
    }
}
