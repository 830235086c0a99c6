/*
 * Collects the input for variable evaluation: ids of dimension-member groups, conditions,
 * parameters and functions, model ids, page dimension members and a map of variable types to ids.
 * Every collection getter creates an empty collection on first access, so callers can add ids
 * directly. copy gives a new instance with fresh copies of the id sets and the page-member map.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Desc 维度成员运算入参实体
 **/
public class VarParams {

    /**
     * 维度成员组合
     */
    private Set<Long> dimMemberGroupIds;
    /**
     * 条件表达式
     */
    private Set<Long> conditionIds;

    /**
     * 固定参数
     */
    private Set<Long> paramIds;

    /**
     * 函数
     */
    private Set<Long> functionIds;

    /**
     * 模型id
     */
    private Long modelId;

    private Long bizModelId;

    /**
     * 报表的页面维度成员
     */
    private Map<String, String> pageDimMembers;
    /**
     * 变量类型和对应的id
     */
    private Map<String, String> memberVarInfoMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Lazily creates and returns the live set; ids added through it go straight into this object.
     */
    public Set<Long> getDimMemberGroupIds() {
        if (dimMemberGroupIds == null) {
            dimMemberGroupIds = new HashSet<>(16);
        }
        return dimMemberGroupIds;
    }

    public Map<String, String> getMemberVarInfoMap() {
        if (memberVarInfoMap == null) {
            memberVarInfoMap = new HashMap<>(16);
        }
        return memberVarInfoMap;
    }

    public void setMemberVarInfoMap(Map<String, String> memberVarInfoMap) {
        this.memberVarInfoMap = memberVarInfoMap;
    }

    /**
     * Null is allowed; the getter later substitutes an empty set.
     */
    public void setDimMemberGroupIds(Set<Long> dimMemberGroupIds) {
        this.dimMemberGroupIds = dimMemberGroupIds;
    }

    public Set<Long> getConditionIds() {
        if (conditionIds == null) {
            conditionIds = new HashSet<>(16);
        }
        return conditionIds;
    }

    public void setConditionIds(Set<Long> conditionIds) {
        this.conditionIds = conditionIds;
    }

    public Set<Long> getParamIds() {
        if (paramIds == null) {
            paramIds = new HashSet<>(16);
        }
        return paramIds;
    }

    public void setParamIds(Set<Long> paramIds) {
        this.paramIds = paramIds;
    }

    public Set<Long> getFunctionIds() {
        if (functionIds == null) {
            functionIds = new HashSet<>(16);
        }
        return functionIds;
    }

    public void setFunctionIds(Set<Long> functionIds) {
        this.functionIds = functionIds;
    }

    public Map<String, String> getPageDimMembers() {
        if (pageDimMembers == null) {
            pageDimMembers = new HashMap<>(16);
        }
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    /**
     * Reads through the getters, so any null collection comes out as an empty one in the copy.
     * Each set and the page-member map are copied into new containers, so adding ids to the copy
     * leaves the original unchanged; their elements are immutable Long and String values.
     */
    public VarParams copy() {
        VarParams varParams = new VarParams();
        varParams.setConditionIds(new HashSet<>(this.getConditionIds()));
        varParams.setParamIds(new HashSet<>(this.getParamIds()));
        varParams.setDimMemberGroupIds(new HashSet<>(this.getDimMemberGroupIds()));
        varParams.setPageDimMembers(new HashMap<>(this.getPageDimMembers()));
        varParams.setFunctionIds(new HashSet<>(this.getFunctionIds()));
        // Only modelId among the scalar fields is set here.
        varParams.setModelId(this.getModelId());
        // The map is passed as the same instance, so the copy and the original share one
        // memberVarInfoMap and a change through either is seen by both.
        varParams.setMemberVarInfoMap(this.getMemberVarInfoMap());
        return varParams;
    }
}
