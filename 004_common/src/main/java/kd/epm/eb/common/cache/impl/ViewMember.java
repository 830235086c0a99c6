/*
 * A `Member` bound to a dimension that also carries a view id and a separate `vId`, both null
 * until set.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 视图成员【主要用于视图中的成员】
 */
public class ViewMember extends Member{

	public ViewMember(Dimension dimension) {
		super(dimension);
	}

	private Long vId = null;

	public void setVId(Long vId) {
		this.vId = vId;
	}

	public Long getVid() {
		return vId;
	}

	/**
	 * 成员所属 视图id
	 */
	private Long viewId = null;

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public Long getViewId() {
		return viewId;
	}
}
