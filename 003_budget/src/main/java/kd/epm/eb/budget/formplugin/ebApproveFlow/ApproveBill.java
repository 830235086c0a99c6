/*
 * Holds approval-bill data in one serializable object. It carries model, creator, organization and
 * task ids, begin and end year and period bounds as strings, version, scenario and currency
 * values, and two maps keyed by Long ids. Every setter stores its argument as given, and every
 * getter returns the stored reference. A caller's later changes to a passed map therefore show
 * through the getters.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.Pair;

public class ApproveBill implements Serializable{


	/**
	 * The primitive long ids read as 0 until their setter is called.
	 */
	private long modelId;
	private long createrId;
	private long createOrgId;
	private long department;
	private long ebOrgId;
	/**
	 * Unlike the numeric ids, this id is a String and stays null until set.
	 */
	private String appIndexId;
	private long eborgMasterId;
	private String approveInfo;
	private long dimDataType;
	private long taskProcessId;
	private String dimYearBegin;
	private String dimYearEnd;
	private String dimPeriodBegin;
	private String dimPeriodEnd;
	private String dimVersion;
	/**
	 * This field is reached only through getDimVersionID and setDimVersionID, whose names differ
	 * from the field name, so a rename must cover both.
	 */
	private String dimVerstionID;
	private String approveBillDescription;
	/**
	 * This is a boxed Long, so it stays null until set, and unboxing it to long while null throws
	 * NullPointerException.
	 */
	private Long dimScenarioID;
	private Long dimCurrencyID;
	/**
	 * Each Long key maps to one Long task process id, so putting a second value under the same key
	 * replaces the first.
	 */
	private Map<Long, Long> templateTaskProcessId;
	/**
	 * For each Long key, this holds a map from a String key to a list of Pair<String, Integer>
	 * entries.
	 */
	private Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMapWithScope;

	public Map<Long, Long> getTemplateTaskProcessId() {
		return templateTaskProcessId;
	}

	/**
	 * The parameter name suggests a list, but the argument is a Map and is stored by reference
	 * without copying.
	 */
	public void setTemplateTaskProcessId(Map<Long, Long> templateList) {
		this.templateTaskProcessId = templateList;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public String getAppIndexId() {
		return appIndexId;
	}

	public void setAppIndexId(String appId) {
		this.appIndexId = appId;
	}

	public long getCreaterId() {
		return createrId;
	}

	public void setCreaterId(long createrId) {
		this.createrId = createrId;
	}


	public long getCreateOrgId() {
		return createOrgId;
	}
	
	public void setCreateOrgId(long createOrgId) {
		this.createOrgId = createOrgId;
	}
	
	public long getDepartment() {
		return department;
	}

	public void setDepartment(long department) {
		this.department = department;
	}

	public long getEbOrgId() {
		return ebOrgId;
	}

	public void setEbOrgId(long ebOrgId) {
		this.ebOrgId = ebOrgId;
	}

	public long getEborgMasterId() {
		return eborgMasterId;
	}

	public void setEborgMasterId(long eborgMasterId) {
		this.eborgMasterId = eborgMasterId;
	}

	public String getApproveInfo() {
		return approveInfo;
	}

	public void setApproveInfo(String approveInfo) {
		this.approveInfo = approveInfo;
	}

	public long getDimDataType() {
		return dimDataType;
	}

	public void setDimDataType(long dimDataType) {
		this.dimDataType = dimDataType;
	}

	public long getTaskProcessId() {
		return taskProcessId;
	}

	public void setTaskProcessId(long taskProcessId) {
		this.taskProcessId = taskProcessId;
	}

	public String getDimYearBegin() {
		return dimYearBegin;
	}

	public void setDimYearBegin(String dimYearBegin) {
		this.dimYearBegin = dimYearBegin;
	}

	public String getDimYearEnd() {
		return dimYearEnd;
	}

	public void setDimYearEnd(String dimYearEnd) {
		this.dimYearEnd = dimYearEnd;
	}

	public String getDimPeriodBegin() {
		return dimPeriodBegin;
	}

	public void setDimPeriodBegin(String dimPeriodBegin) {
		this.dimPeriodBegin = dimPeriodBegin;
	}

	public String getDimPeriodEnd() {
		return dimPeriodEnd;
	}

	public void setDimPeriodEnd(String dimPeriodEnd) {
		this.dimPeriodEnd = dimPeriodEnd;
	}

	public String getDimVersionID() {
		return dimVerstionID;
	}

	/**
	 * The argument is assigned to dimVerstionID, the field that getDimVersionID returns.
	 */
	public void setDimVersionID (String verstionID) {
		this.dimVerstionID = verstionID;
	}

	public String getDimVersion() {
		return dimVersion;
	}

	public void setDimVersion(String dimVersion) {
		this.dimVersion = dimVersion;
	}

	public String getApproveBillDescription() {
		return approveBillDescription;
	}

	public void setApproveBillDescription(String approveBillDescription) {
		this.approveBillDescription = approveBillDescription;
	}

	/**
	 * The getter returns the stored nested map itself, so callers that edit it change this bill's
	 * state.
	 */
	public Map<Long, Map<String, List<Pair<String, Integer>>>> getTemplateDimMapWithScope() {
		return templateDimMapWithScope;
	}

	public void setTemplateDimMapWithScope(Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMapWithScope) {
		this.templateDimMapWithScope = templateDimMapWithScope;
	}

	public void setDimScenarioID(Long dimScenarioID) {
		this.dimScenarioID = dimScenarioID;
	}

	public Long getDimScenarioID() {
		return dimScenarioID;
	}

	public void setDimCurrencyID(Long dimCurrencyID) {
		this.dimCurrencyID = dimCurrencyID;
	}

	/**
	 * The getter returns null when setDimCurrencyID was never called or was passed null.
	 */
	public Long getDimCurrencyID() {
		return dimCurrencyID;
	}
}
