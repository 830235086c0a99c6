/*
 * Holds one decompose scheme: its code and name, the model, business model and view ids, a status
 * and type as enums, and the data type, version, currency, audit trail and budget period ids it
 * covers. It is a plain mutable holder with no checks between fields.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.List;

public class DecomposeScheme {

	private Long id;
	private String number;
	private String name;
	private Long modelId;
	private Long businessModelId;
	private Long viewId;
	/**
	 * status and schemeType hold enum constants, not their string codes; call getNumber or
	 * getValue on them to get the code.
	 */
	private DecomposeSchemeStatus status;
	private DecomposeSchemeType schemeType;
	private Long dataTypeId;
	private Long versionId;
	private Long currencyId;
	private Long auditTrailId;
	/**
	 * Several budget periods in one list, unlike AdjustDecomposeRecord, which keeps a single
	 * budgetPeriodId; the list is stored by reference and may be null.
	 */
	private List<Long> budgetPeriodIds;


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

	public Long getBusinessModelId() {
		return businessModelId;
	}

	public void setBusinessModelId(Long businessModelId) {
		this.businessModelId = businessModelId;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public DecomposeSchemeStatus getStatus() {
		return status;
	}

	public void setStatus(DecomposeSchemeStatus status) {
		this.status = status;
	}

	public DecomposeSchemeType getSchemeType() {
		return schemeType;
	}

	public void setSchemeType(DecomposeSchemeType schemeType) {
		this.schemeType = schemeType;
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

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getAuditTrailId() {
		return auditTrailId;
	}

	public void setAuditTrailId(Long auditTrailId) {
		this.auditTrailId = auditTrailId;
	}

	public List<Long> getBudgetPeriodIds() {
		return budgetPeriodIds;
	}

	public void setBudgetPeriodIds(List<Long> budgetPeriodIds) {
		this.budgetPeriodIds = budgetPeriodIds;
	}
}
