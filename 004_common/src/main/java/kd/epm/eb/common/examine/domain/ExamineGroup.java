/*
 * Holds one examine group: its id, number and name, the model, parent group and business model it
 * belongs to, and its dimension range. The range is kept in three forms: the raw text, member
 * conditions per dimension number, and resolved member numbers per dimension number. The class
 * never converts between these forms, so callers must fill them and keep them in step. Both maps
 * start as empty LinkedHashMaps, so dimensions iterate in insertion order. The getters return the
 * live maps held in the fields.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 勾稽关系分组及其维度范围。
 */
public class ExamineGroup implements Serializable {

    /**
     * Explicit serial version. Changing the fields without revisiting it affects deserialization
     * of stored groups.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * 体系
     */
    private Long modelId;
    /**
     * 上级分组
     */
    private Long parentId;
    /**
     * 业务模型
     */
    private Long bizModelId;
    /**
     * 维度范围原文
     */
    private String dimMemberRangeInfoStr;
    /**
     * 维度范围：维度编码 -> 成员条件
     */
    private Map<String, List<MemberCondition>> dimMemberRangeInfo = new LinkedHashMap<>(16);
    /**
     * 解析后的维度范围：维度编码 -> 成员编码
     */
    private Map<String, Set<String>> dimMemberRangeMap = new LinkedHashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getDimMemberRangeInfoStr() {
        return dimMemberRangeInfoStr;
    }

    public void setDimMemberRangeInfoStr(String dimMemberRangeInfoStr) {
        this.dimMemberRangeInfoStr = dimMemberRangeInfoStr;
    }

    public Map<String, List<MemberCondition>> getDimMemberRangeInfo() {
        return dimMemberRangeInfo;
    }

    /**
     * Replaces the map outright. Passing null drops the empty default, so later callers of
     * getDimMemberRangeInfo receive null instead of an empty map.
     */
    public void setDimMemberRangeInfo(Map<String, List<MemberCondition>> dimMemberRangeInfo) {
        this.dimMemberRangeInfo = dimMemberRangeInfo;
    }

    public Map<String, Set<String>> getDimMemberRangeMap() {
        return dimMemberRangeMap;
    }

    /**
     * Same replacement rule as the condition map. A null argument leaves getDimMemberRangeMap
     * returning null.
     */
    public void setDimMemberRangeMap(Map<String, Set<String>> dimMemberRangeMap) {
        this.dimMemberRangeMap = dimMemberRangeMap;
    }
}
