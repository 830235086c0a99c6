/*
 * Mutable holder for one central approval plan: name, number and id, the central-approval flag,
 * its classification type and entity, template and central plan id lists, approvers grouped by
 * ApproverTypeEnum, and adjusted-dimension entries. Collections start as empty instances and id
 * starts at 0L; name, number, the flag and the type enum start null. Setters store the reference
 * passed in and getters return the live collections, so mutating a returned list or map changes
 * the plan.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

/**
 * 中央审批方案
 */
public class ApprovePlan {

	private String name = null;

	private String number = null;

	/**
	 * 方案id
	 */
	private Long id = 0L;

	/**
	 * This is a boxed Boolean that starts null, so isCenApprove can return null. Unboxing it in a
	 * condition before it is set throws NullPointerException.
	 */
	private Boolean isCenApprove = null;

	private CenClassifyTypeEnum typeEnum = null;
	private ApprovePlanClassifyEntity approvePlanClassifyEntity;
	private List<Long> templates = new ArrayList<>(16);
	private List<Long> centralPlans = new ArrayList<>(16);
	/**
	 * Each approver type maps to its own list; a type with no approvers may simply have no key.
	 */
	private Map<ApproverTypeEnum, List<ApproverDto>> approvers = new HashMap<>(16);
	private List<ApproveAdjustDimEntry> appDimMemLevel = new ArrayList<>(16);

	public ApprovePlanClassifyEntity getApprovePlanClassifyEntity() {
		return approvePlanClassifyEntity;
	}

	public void setApprovePlanClassifyEntity(ApprovePlanClassifyEntity approvePlanClassifyEntity) {
		this.approvePlanClassifyEntity = approvePlanClassifyEntity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Boolean isCenApprove() {
		return isCenApprove;
	}

	public void setCenApprove(Boolean cenApprove) {
		isCenApprove = cenApprove;
	}

	public CenClassifyTypeEnum getTypeEnum() {
		return typeEnum;
	}

	public void setTypeEnum(CenClassifyTypeEnum typeEnum) {
		this.typeEnum = typeEnum;
	}

	public List<Long> getTemplates() {
		return templates;
	}

	public void setTemplates(List<Long> templates) {
		this.templates = templates;
	}

	public List<Long> getCentralPlans() {
		return centralPlans;
	}

	public void setCentralPlans(List<Long> centralPlans) {
		this.centralPlans = centralPlans;
	}

	public List<ApproveAdjustDimEntry> getAppDimMemLevel() {
		return appDimMemLevel;
	}

	public void setAppDimMemLevel(List<ApproveAdjustDimEntry> appDimMemLevel) {
		this.appDimMemLevel = appDimMemLevel;
	}

	public Map<ApproverTypeEnum, List<ApproverDto>> getApprovers() {
		return approvers;
	}

	public void setApprovers(Map<ApproverTypeEnum, List<ApproverDto>> approvers) {
		this.approvers = approvers;
	}
}
