/*
 * Holds a flag for whether base-expression dimensions are set, plus a list of pairs, each a
 * Boolean and a set of member ids. It is serializable with a fixed id.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.Pair;

/**
 * <h3>申报控制维实体成员维度信息</h3>
 * 模板-》基础表达
 */

public class ControlDimMembInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	//基础表达式设置的维度是否存在
	private boolean hasAuditDimSeting = false;

	List<Pair<Boolean,Set<Long>>> ctrlDimMembers;

	public boolean isHasAuditDimSeting() {
		return hasAuditDimSeting;
	}

	public void setHasAuditDimSeting(boolean hasAuditDimSeting) {
		this.hasAuditDimSeting = hasAuditDimSeting;
	}

	/**
	 * Creates an empty list on the first call when the field is null, so this getter never returns
	 * null, even after setCtrlDimMembers(null).
	 */
	public List<Pair<Boolean, Set<Long>>> getCtrlDimMembers() {
		if(ctrlDimMembers == null){
			ctrlDimMembers = new ArrayList<Pair<Boolean, Set<Long>>>(16);
		}

		return ctrlDimMembers;
	}

	public void setCtrlDimMembers(List<Pair<Boolean, Set<Long>>> ctrlDimMembers) {
		this.ctrlDimMembers = ctrlDimMembers;
	}
}
