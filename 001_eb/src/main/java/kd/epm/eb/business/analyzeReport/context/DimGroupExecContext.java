package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * Input of a dimension group evaluation: the loaded data per dataset, the members chosen on the
 * page, the members a function is iterating over, and the other groups a formula may refer to.
 */
public class DimGroupExecContext {

    private Map<Long, Map<MembersKey, Object>> olapData;

    private Map<String, String> pageDimMembers;

    private Map<String, String> functionDimMembs;

    private Map<Long, IDimGroupExecutor> memberGroupMap;

    private Long modelId;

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

    public Map<String, String> getFunctionDimMembs() {
        return functionDimMembs;
    }

    public void setFunctionDimMembs(Map<String, String> functionDimMembs) {
        this.functionDimMembs = functionDimMembs;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
