/*
 * Holds one adjustment-decompose record: the model and dimension ids that locate it, a member map,
 * and the AdjustDecomposeDetail rows under it. setMemberMap is the only path that sets the
 * hashCode field, caching the map's hash so records with equal member maps get equal values.
 * Details grow one at a time through addDetail or are replaced wholesale by setDetails.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdjustDecomposeRecord {

	private Long id;
	private Long modelId;
	private Long businessModelId;
	private Long dataSetId;
	private Long entityId;
	private Long accountId;
	private Long dataTypeId;
	private Long versionId;
	private Long currencyId;
	private Long auditTrailId;
	private Long budgetPeriodId;// 记录编制期间
	/**
	 * Not an override of Object.hashCode; it stays 0 until setMemberMap runs and is not refreshed
	 * if the map is mutated afterwards.
	 */
	private int hashCode;
	private Map<String, String> memberMap;
	private List<AdjustDecomposeDetail> details;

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

	public Long getBusinessModelId() {
		return businessModelId;
	}

	public void setBusinessModelId(Long businessModelId) {
		this.businessModelId = businessModelId;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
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

	public Long getBudgetPeriodId() {
		return budgetPeriodId;
	}

	public void setBudgetPeriodId(Long budgetPeriodId) {
		this.budgetPeriodId = budgetPeriodId;
	}

	public int getHashCode() {
		return hashCode;
	}

	public Map<String, String> getMemberMap() {
		return memberMap;
	}

	public void setMemberMap(Map<String, String> memberMap) {
		this.memberMap = memberMap;
		// Computed once from the map as passed, so a null map throws NullPointerException; for
		// example a map holding only "a" -> "b" gives 97 ^ 98 = 3.
		this.hashCode = memberMap.hashCode();
	}

	public List<AdjustDecomposeDetail> getDetails() {
		return details;
	}

	public void setDetails(List<AdjustDecomposeDetail> details) {
		this.details = details;
	}

	/**
	 * Creates the list lazily with capacity 10 on first use; after setDetails the new detail is
	 * appended to the list the caller supplied.
	 */
	public void addDetail(AdjustDecomposeDetail detail) {
		if (details == null) {
			details = new ArrayList<>(10);
		}
		details.add(detail);
	}

}
