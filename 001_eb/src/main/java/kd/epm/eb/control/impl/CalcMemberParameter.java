/*
 * Calculation parameter describing dimension members under a model: a model id, a list of member
 * maps, a collection of member types, a query-set-rule flag and a business model id. Every
 * constructor chains to the three-argument one, and the getters hand out read-only views of the
 * stored list and collection. check accepts it only when the model id is set and non-zero and the
 * member list is non-empty.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.ICalcParameter;

/**
 * 维度成员控制参数
 */
public class CalcMemberParameter implements ICalcParameter {

    //模型id
    private Long modelId=null;

    /**
     * 设置模型Id
     * @param modelId 模型Id
     */
    public void setModelId(Long modelId){
        this.modelId = modelId;
    }

    public Long getModelId(){
        return this.modelId;
    }

    @Override
    public String getBizId() {
        return null;
    }

    @Override
    public String getBizNumber() {
        return null;
    }

    //维度集合
    private List<Map<String,String>> members=null;

    /**
     * 设置维度成员集合
     * @param members 维度成员集合
     */
    public void setMembers(List<Map<String,String>> members){
        this.members = members;
    }
    /**
     * 返回维度成员集合
     * @return 维度成员集合（只读）
     */
    public List<Map<String,String>> getMembers(){
        // Collections.unmodifiableList throws NullPointerException when members is null, so
        // members must be set before they are read here.
        return Collections.unmodifiableList(members);
    }

    //维度成员类型
    private Collection<String> types=null;

    /**
     * 设置维度成员类型
     * @param types 维度成员类型
     */
    public void setTypes(Collection<String> types){
        this.types = types;
    }
    /**
     * 返回维度成员类型
     * @return 维度成员类型（只读）
     */
    public Collection<String> getTypes(){
        // Same read-only wrapping; a null types collection makes this throw NullPointerException.
        return Collections.unmodifiableCollection(types);
    }
    private boolean hasQuerySetRule = false;

    public void setHasQuerySetRule(boolean hasQuerySetRule){
        this.hasQuerySetRule = hasQuerySetRule;
    }
    public boolean isHasQuerySetRule(){
        return this.hasQuerySetRule;
    }

    public CalcMemberParameter(Long modelId, List<Map<String,String>> members, Collection<String> types){
        this.modelId = modelId;
        this.members = members;
        this.types = types;
    }

    public CalcMemberParameter(Long modelId, List<Map<String,String>> members, Collection<String> types,boolean hasQuerySetRule){
        this(modelId, members, types);
        this.hasQuerySetRule = hasQuerySetRule;
    }

    //业务模型ID
    private Long bussinessModelId = 0L;

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public CalcMemberParameter(Long modelId, List<Map<String,String>> members, Collection<String> types,boolean hasQuerySetRule, Long bussinessModelId ){
        this(modelId, members, types);
        this.hasQuerySetRule = hasQuerySetRule;
        this.bussinessModelId = bussinessModelId;

    }

    public CalcMemberParameter(Long modelId, List<Map<String,String>> members, Collection<String> types, Long bussinessModelId ){
        this(modelId, members, types);
        this.bussinessModelId = bussinessModelId;
    }

    @Override
    public boolean check() {
        boolean check = false;
        // members is tested for null before getMembers is called, which would otherwise throw;
        // types are not examined. E.g. modelId 0 or an empty member list gives false.
        if(null != getModelId() && getModelId() != 0L
                && null != members && !getMembers().isEmpty())
            check = true;
        return check;
    }
}
