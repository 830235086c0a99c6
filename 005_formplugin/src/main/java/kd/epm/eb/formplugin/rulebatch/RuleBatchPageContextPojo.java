package kd.epm.eb.formplugin.rulebatch;

import java.util.List;

public class RuleBatchPageContextPojo {

    public void setDimensionNumberString(Object dimensionNumberString) {
        // GAP: body to write
    }

    public void setExecuterangeString(Object executerangeString) {
        // GAP: body to write
    }

    public String getDimensionNumberString() {
        // GAP: body to write
        return null;
    }

    public void setModelIdLong(Long modelIdLong) {
        // GAP: body to write
    }

    public Boolean getFromNewEbFormBoolean() {
        // GAP: body to write
        return null;
    }

    public String getExecuterangeString() {
        // GAP: body to write
        return null;
    }

    public void setShowTypeEnumNameString(String showTypeEnumNameString) {
        // GAP: body to write
    }

    public void setLeftdatasetNumberString(Object leftdatasetNumberString) {
        // GAP: body to write
    }

    public void setOldLeftdatasetNumberString(String oldDateSet) {
        // GAP: body to write
    }

    public void setOldDimensionNumberString(String oldVal) {
        // GAP: body to write
    }

    public void setOldExecuterangeString(String oldVal) {
        // GAP: body to write
    }

    public List<Long> getReleaseRuleIdLongList() {
        // GAP: body to write
        return null;
    }

    public void setTabKeyString(String tabKey) {
        // GAP: body to write
    }

    public String getLeftdatasetNumberString() {
        // GAP: body to write
        return null;
    }

    public Object getOldDimensionNumberString() {
        // GAP: body to write
        return null;
    }

    public Object getOldLeftdatasetNumberString() {
        // GAP: body to write
        return null;
    }

    public Object getOldExecuterangeString() {
        // GAP: body to write
        return null;
    }

    public void setSelectRowIdStringList(List idStringList) {
        // GAP: body to write
    }

    public List<String> getSelectRowIdStringList() {
        // GAP: body to write
        return null;
    }

    public void setReleaseRuleIdLongList(List ruleIdLongList) {
        // GAP: body to write
    }

    public Long getShowTypeEnumNameString() {
        // GAP: body to write
        return null;
    }

    public Long getModelIdLong() {
        // GAP: body to write
        return null;
    }
}
