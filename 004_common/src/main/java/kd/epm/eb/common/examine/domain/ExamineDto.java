/*
 * A serializable rule object holding one check rule's formula, dimension scope, variables,
 * tolerance setting, failure behavior and bound template ids. Its collections start as empty
 * ordered containers, and each collection getter hands out the stored object itself, so callers
 * edit the rule through them. It performs no checks or calculation.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;

/**
 * 一条勾稽关系规则：公式、范围、容差与绑定模板，可缓存。
 */
public class ExamineDto implements Serializable {

    /**
     * Kept at 1 so that cached, serialized copies stay readable after compatible changes;
     * serializing the whole rule also needs the map and list contents, such as MemberCondition, to
     * be serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Left null until set; the class never assigns an id itself.
     */
    private Long id;
    /**
     * 体系
     */
    private Long modelId;
    /**
     * 数据集
     */
    private Long datasetId;
    private String number;
    private String name;
    /**
     * 说明
     */
    private String explain;
    /**
     * 主维度编码
     */
    private String mainDimension;
    /**
     * 勾稽公式
     */
    private String formulaStr;
    /**
     * 维度范围：维度编码 -> 成员编码
     */
    private Map<String, Set<String>> scopes = new LinkedHashMap<>(16);
    /**
     * 公式中的变量：维度编码 -> 变量编码
     */
    private Map<String, Set<String>> formulaVar = new LinkedHashMap<>(16);
    /**
     * 范围中的变量：维度编码 -> 变量条件
     */
    private Map<String, List<MemberCondition>> varConditions = new LinkedHashMap<>(16);
    /**
     * 容差方式
     */
    private ExamineCheckTypeEnum examineCheckTypeEnum;
    /**
     * 容差
     */
    private BigDecimal tolerance;
    /**
     * 校验不通过时的行为
     */
    private ExamineBehaviorEnum examineBehaviorEnum;
    /**
     * 绑定的模板id
     */
    private List<Long> disTempIds = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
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

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    /**
     * Returns the live map, so adding a dimension code here changes the rule; the LinkedHashMap
     * keeps insertion order until a setter replaces it.
     */
    public Map<String, Set<String>> getScopes() {
        return scopes;
    }

    /**
     * Replaces the map wholesale, so iteration order becomes that of the caller's map, and a null
     * makes getScopes return null.
     */
    public void setScopes(Map<String, Set<String>> scopes) {
        this.scopes = scopes;
    }

    public Map<String, Set<String>> getFormulaVar() {
        return formulaVar;
    }

    public void setFormulaVar(Map<String, Set<String>> formulaVar) {
        this.formulaVar = formulaVar;
    }

    /**
     * Follows the same live-map rule as scopes: each dimension code maps to the list of member
     * conditions for its variables.
     */
    public Map<String, List<MemberCondition>> getVarConditions() {
        return varConditions;
    }

    public void setVarConditions(Map<String, List<MemberCondition>> varConditions) {
        this.varConditions = varConditions;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        return examineCheckTypeEnum;
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        this.examineCheckTypeEnum = examineCheckTypeEnum;
    }

    /**
     * Tolerance is a nullable BigDecimal; how it is applied depends on the check type enum, which
     * this class does not read.
     */
    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    /**
     * The returned list is the stored ArrayList itself, so appending template ids updates the rule
     * directly.
     */
    public List<Long> getDisTempIds() {
        return disTempIds;
    }

    public void setDisTempIds(List<Long> disTempIds) {
        this.disTempIds = disTempIds;
    }
}
