/*
 * Serializable description of one report tab. It holds the tab key, name, report and template ids,
 * entry type and selection flag, plus per-view filter maps, parameters shared between tabs, and a
 * lazily created map of report-list record fields with a modified flag. Equality and hash code use
 * only the tab key, so ReportTabManager's contains check treats two tabs with the same key as the
 * same tab whatever their other fields. The report-list setters record a change only after an "id"
 * entry has been put through setReportListId.
 */
package kd.epm.eb.budget.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportTabInfo implements Serializable {
	private static final long serialVersionUID = -8065859910169822267L;
	private String tabKey;// 默认处理逻辑 orgId|templateId|taskId|versionId|scenarioId|dataTypeId|isInput 按单据主维度过滤
	private String tabName;
	private Object reportId;
	private Object templateId;
	/**
	 * The four-argument constructor leaves this as TEMPLATE, so ModelDataProvider then builds from
	 * the template and never reads the report entity.
	 */
	private ReportModelTypeEnum modelType = ReportModelTypeEnum.TEMPLATE; 
	private boolean isSelected = false;
	/**
	 * Maps a view key to its filter values. getPageViewFilterCache and filterIterator expose this
	 * live map, so changes made through them change the tab's filters.
	 */
	private Map<String, Map<String, Object>> pageViewFilterCache = new HashMap<>();
	// 报表各页签间的共享参数
	private Map<String, Map<String, Object>> commonParams = new HashMap<>();
	
	/**
	 * Stays null until getListRecordInfo or setReportListId first creates it.
	 */
	private Map<String,Object> reportListRecordInfo = null;
	private boolean isReportListRecordModified = false;
	
	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
		this.tabKey = tabKey;
		this.tabName = tabName;
		this.reportId = reportId;
		this.templateId = templateId;
	}

	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId,
	ReportModelTypeEnum modelType) {
		this(tabKey, tabName, reportId, templateId);
		this.modelType = modelType;
	}

	public void putFilter(String key, Map<String, Object> value) {
		this.pageViewFilterCache.put(key, value);
	}

	public void removeFilter(String key) {
		this.pageViewFilterCache.remove(key);
	}

	public void putCommonParam(String key, Map<String, Object> value) {
		this.commonParams.put(key, value);
	}

	public Map<String, Object> getCommonParamByKey(String key) {
		return this.commonParams.get(key);
	}

	public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
		return this.pageViewFilterCache.entrySet().iterator();
	}

	public boolean containsFilterKey(String key) {
		return this.pageViewFilterCache.containsKey(key);
	}

	public Map<String, Object> getFilterVal(String key) {
		return this.pageViewFilterCache.get(key);
	}

	public Map<String, Map<String, Object>> getPageViewFilterCache() {
		return this.pageViewFilterCache;
	}

	public String getTabName() {
		return this.tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTabKey() {
		return this.tabKey;
	}

	public Object getReportId() {
		return this.reportId;
	}

	public void setReportId(Object reportId) {
		this.reportId = reportId;
	}

	public ReportModelTypeEnum getModelType() {
		return this.modelType;
	}

	public Object getTemplateId() {
		return this.templateId;
	}

	public void setTemplateId(Object templateId) {
		this.templateId = templateId;
	}

	public boolean isSelected() {
		return this.isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		// Hashes only the tab key, matching equals, so a tab whose key never changes stays
		// findable in hash-based collections.
		return (new HashCodeBuilder()).append(this.tabKey).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj instanceof ReportTabInfo) {
			ReportTabInfo o = (ReportTabInfo) obj;
			isEquals = (new EqualsBuilder()).append(this.tabKey, o.getTabKey()).isEquals();
		}

		return isEquals;
	}
	
	
	public void setReportListStatus(String status) {
		setReportListInfo("reportstatus", status);
	}
	
	public void setReportListModifier(Long userId) {
		setReportListInfo("modifier", userId);
	}
	
	/**
	 * Writes "id" directly, bypassing the guard in setReportListInfo, and does not set the
	 * modified flag. It has to run before the other report-list setters take effect.
	 */
	public void setReportListId(Long rptListId) {
		this.getListRecordInfo().put("id", rptListId);
	}
	
	public void setReportListModifytime(Date modifytime) {
		setReportListInfo("modifytime", modifytime);
	}
	
	/**
	 * Example: before setReportListId, setReportListStatus("x") is dropped; after
	 * setReportListId(5L), it stores reportstatus=x and isModifiedReportListRecord returns true.
	 */
	public void setReportListInfo(String key,Object v) {
		if(reportListRecordInfo!=null && reportListRecordInfo.containsKey("id")) {
			getListRecordInfo().put(key, v);
			this.isReportListRecordModified = true;
		}
	}
	
	public void setReportListRptId(Object v) {
		setReportListInfo("report", v);
	}
	
	public Map<String,Object> getListRecordInfo(){
		if(reportListRecordInfo==null)
			reportListRecordInfo = new HashMap<>();
		return reportListRecordInfo;
	}
	
	public boolean isModifiedReportListRecord() {
		return isReportListRecordModified;
	}
}
