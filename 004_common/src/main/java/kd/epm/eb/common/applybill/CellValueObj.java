/*
 * Pairs a cell's value before and after a change as untyped objects; the no-argument constructor
 * leaves both values null.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 *    预算申报 修改记录
 */
public class CellValueObj implements Serializable {

	private Object preModifVal;//修改前
	private Object currentVal;//修改后

	/**
	 * A fixed id keeps existing serialized instances readable across compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	public CellValueObj(){}

	public CellValueObj(Object preModifVal, Object currentVal){
		this.preModifVal = preModifVal;
		this.currentVal = currentVal;
	}

	public Object getPreModifVal() {
		return preModifVal;
	}

	public void setPreModifVal(Object preModifVal) {
		this.preModifVal = preModifVal;
	}

	public Object getCurrentVal() {
		return currentVal;
	}

	public void setCurrentVal(Object currentVal) {
		this.currentVal = currentVal;
	}
}
