package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class VarParseContext {

    public IModelCacheHelper getModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<String, Set<String>>> getDimMemberNums() {
        // GAP: body to write
        return null;
    }

    public Map<Long, IDimGroupExecutor> getDimMemberGroup() {
        // GAP: body to write
        return null;
    }

    public Object getConditionMap() {
        // GAP: body to write
        return null;
    }

    public Map<Long, IFunctionExecutor> getFunctionMap() {
        // GAP: body to write
        return null;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
    }

    public void setDimMemberNums(Map dimMemberNums) {
        // GAP: body to write
    }
}
