/*
 * Extends the submission bean with a temp id and its own EB-typed submitDims field, which hides
 * the parent's field; the overriding getter reads this field, and only the EB-typed setter writes
 * it.
 */
package kd.epm.eb.common.approveBill.Entity;

public class ApproveBillSubMitInfoEB extends ApproveBillSubMitInfo{
	private Long tempId;
	
	private ApproveBillSubMitDimEB submitDims;
	
	public Long getTempId() {
		return tempId;
	}
	public void setTempId(Long tempId) {
		this.tempId = tempId;
	}
	
	public ApproveBillSubMitDimEB getSubmitDims() {
		return submitDims;
	}
	public void setSubmitDims(ApproveBillSubMitDimEB submitDims) {
		this.submitDims = submitDims;
	}
}
