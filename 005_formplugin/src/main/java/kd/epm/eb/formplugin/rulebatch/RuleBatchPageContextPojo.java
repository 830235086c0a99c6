/*
 * A plain mutable holder with no logic. Unlike the other pojos in this package, its setters return
 * void. Every field may be null until it is set. The setters assign lists as given, so later
 * changes to a passed list show up here.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.List;

/**
 * State of the rule batch page kept in the page cache between requests: the model, the dimension,
 * execute range and dataset chosen for the template (with the values before the last change, to
 * roll back to), how the rule text is shown, the tab in front, the selected rows and the rules
 * released from the batch.
 */
public class RuleBatchPageContextPojo {

    private Long modelIdLong;

    /**
     * Number of the dimension currently chosen for the rule.
     */
    private String dimensionNumberString;

    /**
     * Dimension number from before the last change; it pairs with dimensionNumberString for
     * rollback.
     */
    private String oldDimensionNumberString;

    private String executerangeString;

    /**
     * Execute range from before the last change; it pairs with executerangeString for rollback.
     */
    private String oldExecuterangeString;

    /**
     * Number of the left dataset currently chosen.
     */
    private String leftdatasetNumberString;

    /**
     * Dataset number from before the last change; it pairs with leftdatasetNumberString for
     * rollback.
     */
    private String oldLeftdatasetNumberString;

    /**
     * Kept as a constant name string rather than as the enum itself, so it must be converted back
     * to the enum to be used.
     */
    private String showTypeEnumNameString;

    /**
     * Key of the tab currently in front.
     */
    private String tabKeyString;

    /**
     * A Boolean object, so null, true and false are three different states. Callers must handle
     * null before unboxing.
     */
    private Boolean fromNewEbFormBoolean;

    /**
     * Ids of the selected rows, kept as strings.
     */
    private List<String> selectRowIdStringList;

    /**
     * Ids of the rules released from the batch, kept as Long values.
     */
    private List<Long> releaseRuleIdLongList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getOldDimensionNumberString() {
        return oldDimensionNumberString;
    }

    public void setOldDimensionNumberString(String oldDimensionNumberString) {
        this.oldDimensionNumberString = oldDimensionNumberString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public String getOldExecuterangeString() {
        return oldExecuterangeString;
    }

    public void setOldExecuterangeString(String oldExecuterangeString) {
        this.oldExecuterangeString = oldExecuterangeString;
    }

    public String getLeftdatasetNumberString() {
        return leftdatasetNumberString;
    }

    public void setLeftdatasetNumberString(String leftdatasetNumberString) {
        this.leftdatasetNumberString = leftdatasetNumberString;
    }

    public String getOldLeftdatasetNumberString() {
        return oldLeftdatasetNumberString;
    }

    public void setOldLeftdatasetNumberString(String oldLeftdatasetNumberString) {
        this.oldLeftdatasetNumberString = oldLeftdatasetNumberString;
    }

    public String getShowTypeEnumNameString() {
        return showTypeEnumNameString;
    }

    public void setShowTypeEnumNameString(String showTypeEnumNameString) {
        this.showTypeEnumNameString = showTypeEnumNameString;
    }

    public String getTabKeyString() {
        return tabKeyString;
    }

    public void setTabKeyString(String tabKeyString) {
        this.tabKeyString = tabKeyString;
    }

    public Boolean getFromNewEbFormBoolean() {
        return fromNewEbFormBoolean;
    }

    public void setFromNewEbFormBoolean(Boolean fromNewEbFormBoolean) {
        this.fromNewEbFormBoolean = fromNewEbFormBoolean;
    }

    public List<String> getSelectRowIdStringList() {
        return selectRowIdStringList;
    }

    public void setSelectRowIdStringList(List<String> selectRowIdStringList) {
        this.selectRowIdStringList = selectRowIdStringList;
    }

    public List<Long> getReleaseRuleIdLongList() {
        return releaseRuleIdLongList;
    }

    public void setReleaseRuleIdLongList(List<Long> releaseRuleIdLongList) {
        this.releaseRuleIdLongList = releaseRuleIdLongList;
    }
}
