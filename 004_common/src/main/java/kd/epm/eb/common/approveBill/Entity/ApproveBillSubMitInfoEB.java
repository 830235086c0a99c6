package kd.epm.eb.common.approveBill.Entity;

/**
 * Keeps its own submitDims field that hides the base one; the setter here also passes the value to
 * the base setter, and the getter reads the base value first, so both types see the same dims.
 */
public class ApproveBillSubMitInfoEB extends ApproveBillSubMitInfo{
	private Long tempId;
	
	private ApproveBillSubMitDimEB submitDims;
	
	public Long getTempId() {
		return tempId;
	}
	public void setTempId(Long tempId) {
		this.tempId = tempId;
	}
	
	/**
	 * Returns the value stored by the base setSubmitDims when it is of this type, else the subclass field.
	 */
	public ApproveBillSubMitDimEB getSubmitDims() {
		Object baseDims = super.getSubmitDims();
		if (baseDims instanceof ApproveBillSubMitDimEB) {
			return (ApproveBillSubMitDimEB) baseDims;
		}
		return submitDims;
	}
	public void setSubmitDims(ApproveBillSubMitDimEB submitDims) {
		this.submitDims = submitDims;
		super.setSubmitDims(submitDims);
	}
}
