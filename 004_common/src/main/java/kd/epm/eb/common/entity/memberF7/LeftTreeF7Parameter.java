/*
 * Extends the shared selection options with settings for multiple selection, expanding all child
 * nodes, saving a single member, and a budget-period root flag. It also carries a map from string
 * keys to sets of Long ids, which is null until set and stored by reference. Multiple selection
 * and expand-all default to true and onlySingle to false. These are separate fields, and nothing
 * here keeps them consistent with each other. setCanSelectBudgetPeriodRoot returns this so it can
 * be chained, unlike the other setters.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class LeftTreeF7Parameter extends BaseF7Parameter implements Serializable {
	private static final long serialVersionUID = -5358149356974020982L;

	private boolean isMultiple = Boolean.TRUE;                // 是否多选
	private boolean isOpenAllChilden = Boolean.TRUE;          // 是否打开所有子节点
	private boolean onlySingle = Boolean.FALSE;  //只选择单个成员，保存单个成员

	public boolean isOnlySingle() {
		return onlySingle;
	}

	public void setOnlySingle(boolean onlySingle) {
		this.onlySingle = onlySingle;
	}

	public boolean isMultiple() {
		return isMultiple;
	}

	public void setMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public boolean isOpenAllChilden() {
		return isOpenAllChilden;
	}

	public void setOpenAllChilden(boolean isOpenAllChilden) {
		this.isOpenAllChilden = isOpenAllChilden;
	}

	/**
	 * Stays null unless setCombPermMap is called, so getCombPermMap callers must handle null.
	 */
	private Map<String,Set<Long>> combPermMap = null;

	public void setCombPermMap(Map<String, Set<Long>> combPermMap) {
		this.combPermMap = combPermMap;
	}

	public Map<String, Set<Long>> getCombPermMap() {
		return this.combPermMap;
	}

	/**
	 * Independent of the inherited canSelectRoot; setting one does not change the other.
	 */
	private boolean canSelectBudgetPeriodRoot = true;

	public boolean isCanSelectBudgetPeriodRoot() {
		return canSelectBudgetPeriodRoot;
	}

	/**
	 * Returns this, so a call such as new
	 * LeftTreeF7Parameter().setCanSelectBudgetPeriodRoot(false) yields the configured object in
	 * one expression.
	 */
	public LeftTreeF7Parameter setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
		this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
		return  this;
	}
}
