/*
 * A dimension view type that adds only a static set of base dimension numbers for which no views
 * exist; both constructors delegate to `AbstractView`.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class View extends AbstractView{
	
	private static final long serialVersionUID = 8388439798626028310L;

	/**
	 * 不存在视图维度  基础维度
	 */
	public static final Set<String> NoViewDimNums = new HashSet<>();
	
	static {
		// The set is mutable and shared by every `View`; it mixes literal numbers with numbers
		// taken from `SysDimensionEnum`.
		NoViewDimNums.add("Account");
		NoViewDimNums.add("DataType");
		NoViewDimNums.add("Version");
		NoViewDimNums.add("Currency");
		NoViewDimNums.add("Metric");
		NoViewDimNums.add("AuditTrail");
		NoViewDimNums.add(SysDimensionEnum.BudgetPeriod.getNumber());
		NoViewDimNums.add(SysDimensionEnum.Year.getNumber());
		NoViewDimNums.add(SysDimensionEnum.Period.getNumber());
	}

	public View() {}

	public View(Long  viewId) {
		super(viewId);
	}
}
