/*
 * Mutable Serializable bean describing one rule row, with no logic beyond getters and setters. It
 * holds identity and text fields, lists of range dimensions and formulas, model ids and several
 * flags. Every field starts as null, including the Boolean and Integer wrappers, so a reader must
 * check for null before unboxing: if (row.getEnableBoolean()) throws NullPointerException when the
 * flag was never set. Each list getter returns the stored list itself, so adding to or removing
 * from it changes this row. Java serialization of a row also writes every list element, so those
 * element types must be serializable at that point.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.OptionPojo;

public class RuleManageRowPojo implements Serializable {

    /**
     * A fixed serialVersionUID stops Java from computing one from the class shape. Adding a field
     * keeps streams written earlier readable, with the new field read as null. Changing -1L makes
     * those streams unreadable.
     */
    private static final long serialVersionUID = -1L;

    //业务规则id
    private String idString;
    //业务规则编码
    private String numberString;
    //业务规则描述
    private String noteString;
    //执行范围
    private String executerangeString;
    //执行范围选项列表
    private List<ExecuterangePojo> executerangePojoList;
    //是否启用
    private Boolean enableBoolean;
    //业务规则范围主维度，相当于左侧数据集的维度
    private List<RuleRangePojo> ruleRangePojoList;
    //业务规则范围自定义维度，专用于范围草稿的维度
    private List<RuleRangePojo> individualRuleRangePojoList;

    //业务规则公式
    private List<FormulaPojo> formulaPojoList;

    //自定义维度收起展开图标，true为收起，false为展开
    private Boolean expandBoolean;

    //tooltip提示
    private String expandTipString;

    private String nameString;

    /**
     * Held as String despite the LongString name, and nothing here converts it. A caller that
     * needs a number parses it itself and must handle null or non-numeric text.
     */
    private String businessModelIdLongString;

    private String businessModelNameString;

    /**
     * 锁范围维度编码
     */
    private String dimensionNumberString;


    /**
     * 选中维度编码
     */
    private String selectDimensionNumberString;

    /**
     * Each element is an OptionPojo. This class does not relate the list to dimensionNumberString
     * or selectDimensionNumberString.
     */
    private List<OptionPojo> dimensionOptionPojoList;

    /**
     * Same String-held id form as businessModelIdLongString, with no parsing or checking on set.
     */
    private String modelIdLongString;

    private Boolean readOnlyBoolean;

    /**
     * A plain String, not a RuleManageRowPojoTypeEnum. Nothing here checks it against EDIT or
     * BATCH, so any text, or null, is accepted.
     */
    private String typeString;

    /**
     * Has three states: null when never set, TRUE or FALSE.
     * Boolean.TRUE.equals(getSavedInDbBoolean()) treats null as false without unboxing.
     */
    private Boolean savedInDbBoolean;

    /**
     * Null until set. Sorting rows with
     * Comparator.comparing(RuleManageRowPojo::getOrderNumberInteger) throws NullPointerException
     * if any row lacks a value.
     */
    private Integer orderNumberInteger;
    private String ruleBatchIdString;

    /**
     * Same null-default wrapper rule as the other Boolean fields.
     */
    private Boolean disableCommonScopeBoolean;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNoteString() {
        return noteString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    /**
     * Returns the wrapper as stored, possibly null. Auto-unboxing the result into boolean fails on
     * null.
     */
    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    /**
     * Returns the live list or null. There is no defensive copy, so check for null before
     * iterating.
     */
    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    /**
     * Kept apart from ruleRangePojoList. Nothing here stops the same RuleRangePojo from appearing
     * in both lists.
     */
    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public void setIndividualRuleRangePojoList(List<RuleRangePojo> individualRuleRangePojoList) {
        this.individualRuleRangePojoList = individualRuleRangePojoList;
    }

    /**
     * Like the other list getters, this returns the stored list or null.
     */
    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public Boolean getExpandBoolean() {
        return expandBoolean;
    }

    public void setExpandBoolean(Boolean expandBoolean) {
        this.expandBoolean = expandBoolean;
    }

    public String getExpandTipString() {
        return expandTipString;
    }

    public void setExpandTipString(String expandTipString) {
        this.expandTipString = expandTipString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public String getBusinessModelNameString() {
        return businessModelNameString;
    }

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getSelectDimensionNumberString() {
        return selectDimensionNumberString;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }

    public List<OptionPojo> getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Boolean getSavedInDbBoolean() {
        return savedInDbBoolean;
    }

    public void setSavedInDbBoolean(Boolean savedInDbBoolean) {
        this.savedInDbBoolean = savedInDbBoolean;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public void setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
    }

    public String getRuleBatchIdString() {
        return ruleBatchIdString;
    }

    public void setRuleBatchIdString(String ruleBatchIdString) {
        this.ruleBatchIdString = ruleBatchIdString;
    }

    public Boolean getDisableCommonScopeBoolean() {
        return disableCommonScopeBoolean;
    }

    public void setDisableCommonScopeBoolean(Boolean disableCommonScopeBoolean) {
        this.disableCommonScopeBoolean = disableCommonScopeBoolean;
    }
}
