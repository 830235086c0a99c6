/*
 * Serializable holder for the settings of a mobile report view. It carries page dimension numbers,
 * maps of page dimension members, tree models, default members and views, each keyed by String. It
 * also holds single ids for model, data set, data type, version, org, period and org view, plus a
 * default unit text. Each getter and setter reads or replaces its field directly, and toString
 * prints every field.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobMoreItemEntry implements Serializable{

    /**
     * Fixed at 1, so serialized forms stay compatible only while this value and the field layout
     * are unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Unlike the maps below, this is an ordered list, so the order the caller supplies is kept.
     */
    private List<String>	        pageDimNumbers;
    private Map<String, String>     pageDimMemberTreeModelMap;
    /**
     * Each key maps to a set of Long member ids, so duplicate ids under one key collapse to one.
     */
    private Map<String, Set<Long>>  pageDimMembers;
    private Map<String,Long>        defaultMemberMap;
    private Map<String,Long>        dimemsionViews;


    public List<String> getPageDimNumbers() {
        return pageDimNumbers;
    }

    public void setPageDimNumbers(List<String> pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }

    public Map<String, String> getPageDimMemberTreeModelMap() {
        return pageDimMemberTreeModelMap;
    }

    public void setPageDimMemberTreeModelMap(Map<String, String> pageDimMemberTreeModelMap) {
        this.pageDimMemberTreeModelMap = pageDimMemberTreeModelMap;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it are seen by this entry.
     */
    public Map<String, Set<Long>> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, Set<Long>> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    /**
     * These ids are boxed Long, so an unset value stays null rather than 0.
     */
    private Long modelId;
    private Long dataSetId;
    private Long dataTypeId;
    private Long versionId;
    private Long orgId;
    private Long periodId;
    private Long orgViewId;
    private String defaultUnit;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String defaultUnit) {
        this.defaultUnit = defaultUnit;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Map<String, Long> getDefaultMemberMap() {
        return defaultMemberMap;
    }

    public void setDefaultMemberMap(Map<String, Long> defaultMemberMap) {
        this.defaultMemberMap = defaultMemberMap;
    }

    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    /**
     * Prints each field by name, wrapping defaultUnit in single quotes. A null field prints as
     * null, and the collections use their own toString.
     */
    @Override
    public String toString() {
        return "MobMoreItemEntry{" +
                "pageDimNumbers=" + pageDimNumbers +
                ", pageDimMemberTreeModelMap=" + pageDimMemberTreeModelMap +
                ", pageDimMembers=" + pageDimMembers +
                ", defaultMemberMap=" + defaultMemberMap +
                ", dimemsionViews=" + dimemsionViews +
                ", modelId=" + modelId +
                ", dataSetId=" + dataSetId +
                ", dataTypeId=" + dataTypeId +
                ", versionId=" + versionId +
                ", orgId=" + orgId +
                ", periodId=" + periodId +
                ", orgViewId=" + orgViewId +
                ", defaultUnit='" + defaultUnit + '\'' +
                '}';
    }
}
