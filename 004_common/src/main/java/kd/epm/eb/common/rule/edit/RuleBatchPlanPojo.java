/*
 * Gathers the state of one batch rule plan: ids of the page, plan, model, business model and
 * dataset, and its number and name. It also holds a template row, a head row, the list of plan
 * rows, the selected row ids, a style and a list of rule ids under the name release. Each value
 * goes in and out through accessors that do no checking or copying, so a caller sees the same list
 * objects it stored, and any field not yet set reads as null.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 批量方案对象
 *
 */
public class RuleBatchPlanPojo {

    private String pageIdString;
    private Long idLong;
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long datasetIdLong;
    private String numberString;
    private String nameString;
    /**
     * A Boolean wrapper, so it can be null as well as true or false, and unboxing it straight into
     * a boolean condition throws NullPointerException when it is unset.
     */
    private Boolean createdBoolean;
    private RuleManageRowPojo templateRuleManageRowPojo;
    /**
     * A single RuleBatchPlanRowPojo kept apart from the row list, and nothing here links it to, or
     * keeps it out of, ruleBatchPlanRowPojoList.
     */
    private RuleBatchPlanRowPojo headRuleBatchPlanRowPojo;
    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;
    /**
     * Row ids as strings, and nothing here checks that they match any idString in the row list or
     * removes duplicates.
     */
    private List<String> selectRowIdStringList;
    private kd.epm.eb.common.pojo.StylePojo stylePojo;
    private List<Long> releaseRuleIdLongList;
    /**
     * Like createdBoolean, a wrapper that reads as null until set, so callers must treat null
     * apart from false.
     */
    private Boolean selectAllBoolean; // 是否全选

    public String getPageIdString() {
        return pageIdString;
    }

    public void setPageIdString(String pageIdString) {
        this.pageIdString = pageIdString;
    }

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Boolean getCreatedBoolean() {
        return createdBoolean;
    }

    public void setCreatedBoolean(Boolean createdBoolean) {
        this.createdBoolean = createdBoolean;
    }

    public RuleManageRowPojo getTemplateRuleManageRowPojo() {
        return templateRuleManageRowPojo;
    }

    public void setTemplateRuleManageRowPojo(RuleManageRowPojo templateRuleManageRowPojo) {
        this.templateRuleManageRowPojo = templateRuleManageRowPojo;
    }

    public RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo() {
        return headRuleBatchPlanRowPojo;
    }

    public void setHeadRuleBatchPlanRowPojo(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
        this.headRuleBatchPlanRowPojo = headRuleBatchPlanRowPojo;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public void setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
    }

    public List<String> getSelectRowIdStringList() {
        return selectRowIdStringList;
    }

    /**
     * Stores the given list reference, so edits the caller makes to it afterwards change this
     * plan's selection too.
     */
    public void setSelectRowIdStringList(List<String> selectRowIdStringList) {
        this.selectRowIdStringList = selectRowIdStringList;
    }

    public kd.epm.eb.common.pojo.StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(kd.epm.eb.common.pojo.StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public List<Long> getReleaseRuleIdLongList() {
        return releaseRuleIdLongList;
    }

    public void setReleaseRuleIdLongList(List<Long> releaseRuleIdLongList) {
        this.releaseRuleIdLongList = releaseRuleIdLongList;
    }

    public Boolean getSelectAllBoolean() {
        return selectAllBoolean;
    }

    public void setSelectAllBoolean(Boolean selectAllBoolean) {
        this.selectAllBoolean = selectAllBoolean;
    }
}
