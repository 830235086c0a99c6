/*
 * Gathers two per-dataset sets of dimension numbers during selection, one for dimensions fed by
 * function arguments and one for those fed by page parameters. It also keeps the dimension group
 * and condition executors by Long id. The two dimension maps are final and start empty, so callers
 * fill them through the getters, while the executor maps can be replaced through their setters.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;

/**
 * Collects, while the executors select what they need, which dimensions of each dataset take
 * their members from function arguments and which from page parameters.
 */
public class DatasetSelContext {

    /**
     * The getter returns this map itself, so a caller must create a dataset's set before adding
     * numbers to it.
     */
    private final Map<Long, Set<String>> refFunctionDimOnDataset = new HashMap<>(16);

    private final Map<Long, Set<String>> refParamDimOnDataset = new HashMap<>(16);

    private Map<Long, IDimGroupExecutor> dimGroupExecutorMap = new HashMap<>(16);

    private Map<Long, IConditionExecutor> conditionExecutorMap = new HashMap<>(16);

    public Map<Long, Set<String>> getRefFunctionDimOnDataset() {
        return refFunctionDimOnDataset;
    }

    public Map<Long, Set<String>> getRefParamDimOnDataset() {
        return refParamDimOnDataset;
    }

    public Map<Long, IDimGroupExecutor> getDimGroupExecutorMap() {
        return dimGroupExecutorMap;
    }

    public void setDimGroupExecutorMap(Map<Long, IDimGroupExecutor> dimGroupExecutorMap) {
        this.dimGroupExecutorMap = dimGroupExecutorMap;
    }

    public Map<Long, IConditionExecutor> getConditionExecutorMap() {
        return conditionExecutorMap;
    }

    public void setConditionExecutorMap(Map<Long, IConditionExecutor> conditionExecutorMap) {
        this.conditionExecutorMap = conditionExecutorMap;
    }
}
