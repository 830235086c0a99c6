/*
 * Carries the input of a condition evaluation: the dimension group executors by id, the loaded
 * data keyed by a Long id, the members fixed by the page and by a function, and the model cache.
 * toDimGroupExecContext hands the same maps, not copies, to a new DimGroupExecContext, so a change
 * made to any of those maps on one side is seen on the other.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * Input of a condition evaluation: the dimension groups it compares and what they read from.
 */
public class ConditionContext {

    private Map<Long, IDimGroupExecutor> memberGroupMap;

    /**
     * The outer key is a Long id; the inner map goes from a member combination to its value.
     */
    private Map<Long, Map<MembersKey, Object>> olapData;

    private Map<String, String> pageDimMembers;

    private Map<String, String> functionDimMembers;

    private IModelCacheHelper modelCacheHelper;

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }

    public Map<Long, Map<MembersKey, Object>> getOlapData() {
        return olapData;
    }

    public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
        this.olapData = olapData;
    }

    public Map<String, String> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<String, String> getFunctionDimMembers() {
        return functionDimMembers;
    }

    public void setFunctionDimMembers(Map<String, String> functionDimMembers) {
        this.functionDimMembers = functionDimMembers;
    }

    /**
     * A dimension group context over the same data and members.
     */
    public DimGroupExecContext toDimGroupExecContext() {
        // The field names differ between the two classes: functionDimMembers here becomes
        // functionDimMembs there.
        DimGroupExecContext context = new DimGroupExecContext();
        context.setOlapData(olapData);
        context.setPageDimMembers(pageDimMembers);
        context.setFunctionDimMembs(functionDimMembers);
        context.setMemberGroupMap(memberGroupMap);
        // modelId is set only when both the cache and its model object exist; otherwise it stays
        // null in the new context.
        if (modelCacheHelper != null && modelCacheHelper.getModelobj() != null) {
            context.setModelId(modelCacheHelper.getModelobj().getId());
        }
        return context;
    }
}
