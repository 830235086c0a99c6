/*
 * Holds what parsing a report's variables produced, for the later select and execute stages to
 * share: a model cache helper, the member numbers to load keyed by dataset id and then dimension
 * number, and three id-keyed registries of dimension group, condition and function executors. The
 * three registries are final and start empty, so callers fill them in place through their getters;
 * only the member map and the cache helper can be replaced.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * What parsing the variables of a report produced: the executors of dimension groups, conditions
 * and functions by id, and the members to load per dataset and dimension.
 */
public class VarParseContext {

    private IModelCacheHelper modelCacheHelper;

    /**
     * Starts empty, but the setter swaps the whole map, so a caller still holding the old
     * reference stops seeing later additions.
     */
    private Map<Long, Map<String, Set<String>>> dimMemberNums = new HashMap<>(16);

    private final Map<Long, IDimGroupExecutor> dimMemberGroup = new HashMap<>(16);

    private final Map<Long, IConditionExecutor> conditionMap = new HashMap<>(16);

    private final Map<Long, IFunctionExecutor> functionMap = new HashMap<>(16);

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<Long, Map<String, Set<String>>> getDimMemberNums() {
        return dimMemberNums;
    }

    public void setDimMemberNums(Map<Long, Map<String, Set<String>>> dimMemberNums) {
        this.dimMemberNums = dimMemberNums;
    }

    public Map<Long, IDimGroupExecutor> getDimMemberGroup() {
        return dimMemberGroup;
    }

    public Map<Long, IConditionExecutor> getConditionMap() {
        return conditionMap;
    }

    public Map<Long, IFunctionExecutor> getFunctionMap() {
        return functionMap;
    }
}
