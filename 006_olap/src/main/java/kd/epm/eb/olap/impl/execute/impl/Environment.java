/*
 * Carries the context an expression needs to render itself; IExpress's toMdx and toShrekString
 * take it. The full constructor sets eight values: right-side item DTOs, fixed dimensions, the
 * calculation and main dimension numbers, functions by key, the condition flag, the model cache
 * and the business model id. Everything else is set later through setters and stays null or false
 * until then, except the attribute list, which starts empty. Getters return the held references,
 * so callers share the same collections.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class Environment {

    /**
     * 右侧维成员
     */
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap;

    /**
     * 左侧
     */
    private Set<String> fixDimension;
    /**
     * 科目
     */
    private String calcDimNumber;
    private String mainDimNumber;
    /**
     * 函数key与函数对应的
     */
    private Map<String, RuleFunction> functionMap;

    /**
     * False unless the constructor or setCondition sets it.
     */
    private boolean isCondition = false;
    /**
     * 缓存
     */
    private IModelCacheHelper modelCache;


    /**
     * 绑定的业务模型id
     */
    private Long bizModelId;

    /**
     * 成员支撑链接
     */
    private Map<String, Set<String>> leftMembers;

    /**
     * Kept exactly as passed to setOtherCubeFixDimension and null until then.
     */
    private Map<Long, Set<String>> otherCubeFixDimension;

    /**
     * 分析视图编码及id
     */
    private Map<String, Long> analyzeViewMap;


    /**
     * Appended to by addDimAttribute, keeping the order of addition without merging repeats.
     */
    private List<DimAttribute> dimAttributeList = new ArrayList<>(5);


    private RuleDto ruleDto;


    private RuleManageRowPojo ruleManageRowPojo;


    private boolean needLink;


    /**
     * 填报默认值按照业务模型分开
     */
    private Map<Long,Map<String,Member>> fillInDefaultMap;

    /**
     * Leaves every field at its default, so needed values must be set through setters before use.
     */
    public Environment() {
    }

    public Environment(Map<String, RuleRightItemDto> ruleRightItemDtoMap, Set<String> fixDimension, String calcDimNumber, String mainDimNumber, Map<String, RuleFunction> functionMap, boolean isCondition, IModelCacheHelper modelCache, Long bizModelId) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
        this.fixDimension = fixDimension;
        this.calcDimNumber = calcDimNumber;
        this.mainDimNumber = mainDimNumber;
        this.functionMap = functionMap;
        this.isCondition = isCondition;
        this.modelCache = modelCache;
        this.bizModelId = bizModelId;
    }

    public void setCondition(boolean condition) {
        isCondition = condition;
    }

    public boolean isCondition() {
        return isCondition;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }


    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }


    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }



    /**
     * Each call adds a new entry, even for a dimension and attribute pair already present.
     */
    public void addDimAttribute(String dimNumber, String attribute){
        DimAttribute dimAttribute = new DimAttribute();
        dimAttribute.setDimNumber(dimNumber);
        dimAttribute.setAttribute(attribute);
        dimAttributeList.add(dimAttribute);
    }


    /**
     * Returns the live list, so changes made by the caller show in this environment.
     */
    public List<DimAttribute> getDimAttributeList() {
        return dimAttributeList;
    }




    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    /**
     * When unset, stores and returns an immutable empty map. Callers can then iterate without a
     * null check but cannot add entries, and setAnalyzeViewMap can still replace it later.
     */
    public Map<String, Long> getAnalyzeViewMap() {
        if(analyzeViewMap==null){
            analyzeViewMap = Collections.emptyMap();
        }
        return analyzeViewMap;
    }


    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }


    public RuleManageRowPojo getRuleManageRowPojo() {
        return ruleManageRowPojo;
    }

    public void setRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        this.ruleManageRowPojo = ruleManageRowPojo;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    /**
     * False until setNeedLink(true) is called.
     */
    public boolean getNeedLink() {
        return needLink;
    }

    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }
}
