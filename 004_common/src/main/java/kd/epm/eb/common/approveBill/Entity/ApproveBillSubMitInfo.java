/*
 * Carries the settings of one approval bill submission, filled through plain setters and read back
 * through getters. Most fields start null, while the three approval ids start at 0 and the view
 * flag starts at false. clone gives a copy whose submitted dimensions are cloned, while all other
 * references stay shared with the source.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public class ApproveBillSubMitInfo implements Serializable ,Cloneable{
                    
	private static final long serialVersionUID=1111111111111111113L;
	
	
	public ApproveBillSubMitInfo(){
		
	}
	
	private Set<Long> needReSubmitBills;
	private String btnKey;
	
	private Long createrId;
	private Long createOrgId;
	
	private Long department;
	
	private String position;

	private String approveNote;
	
	private int rptProcessType;
	
	private boolean isView = false;
	
	private ApproveBillSubMitDim submitDims;
	
	//审批提交的审批版本
	private Collection<ApproveBillRptTemp> rptTemps;
	
	//审批类型
	private Long approvalType = 0l;
	//审批流
	private Long approveType = 0l;
	//审批流版本
	private Long approveTypeVersion = 0l;
	
	//托管组织ids
	private Set<Long> bailOrgIds;
	
	
	public Set<Long> getNeedReSubmitBills() {
		return needReSubmitBills;
	}
	public void setNeedReSubmitBills(Set<Long> needReSubmitBills) {
		this.needReSubmitBills = needReSubmitBills;
	}
	public String getBtnKey() {
		return btnKey;
	}
	public void setBtnKey(String btnKey) {
		this.btnKey = btnKey;
	}
	public Long getCreaterId() {
		return createrId;
	}
	public void setCreaterId(Long createrId) {
		this.createrId = createrId;
	}
	public Long getCreateOrgId() {
		return createOrgId;
	}
	public void setCreateOrgId(Long createOrgId) {
		this.createOrgId = createOrgId;
	}
	
	
	public Long getDepartment() {
		return department;
	}
	public void setDepartment(Long department) {
		this.department = department;
	}
	
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	
	public String getApproveNote() {
		return approveNote;
	}
	public void setApproveNote(String approveNote) {
		this.approveNote = approveNote;
	}
	
	public int getRptProcessType() {
		return rptProcessType;
	}
	public void setRptProcessType(int rptProcessType) {
		this.rptProcessType = rptProcessType;
	}
	
	public boolean isView() {
		return isView;
	}
	public void setView(boolean isView) {
		this.isView = isView;
	}
	
	public ApproveBillSubMitDim getSubmitDims() {
		return submitDims;
	}
	public void setSubmitDims(ApproveBillSubMitDim submitDims) {
		this.submitDims = submitDims;
	}
	
	public Collection<ApproveBillRptTemp> getRptTemps() {
		return rptTemps;
	}
	public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
		this.rptTemps = rptTemps;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the resubmit bill id set, the managed organization ids
	 * and the report template collection remain shared with the source. Only the dimensions are
	 * replaced by a clone. submitDims must therefore be set before cloning, because it is cloned
	 * without a null check.
	 */
	public Object clone() throws CloneNotSupportedException {
		ApproveBillSubMitInfo submitInfo =(ApproveBillSubMitInfo)super.clone();
		// In ApproveBillSubMitInfoEB this call goes to the base setter, because the subclass
		// setter takes the narrower type and so does not override it. That subclass's getter reads
		// the base field first, so a cloned instance returns the cloned dims when they are of the
		// subclass type.
		submitInfo.setSubmitDims((ApproveBillSubMitDim)submitDims.clone());
		return submitInfo;
	}
	
	
	public Long getApprovalType() {
		return approvalType;
	}
	public void setApprovalType(Long approvalType) {
		this.approvalType = approvalType;
	}
	public Long getApproveType() {
		return approveType;
	}
	public void setApproveType(Long approveType) {
		this.approveType = approveType;
	}
	public Set<Long> getBailOrgIds() {
		return bailOrgIds;
	}
	public void setBailOrgIds(Set<Long> bailOrgIds) {
		this.bailOrgIds = bailOrgIds;
	}
	public Long getApproveTypeVersion() {
		return approveTypeVersion;
	}
	public void setApproveTypeVersion(Long approveTypeVersion) {
		this.approveTypeVersion = approveTypeVersion;
	}
	
	
}
