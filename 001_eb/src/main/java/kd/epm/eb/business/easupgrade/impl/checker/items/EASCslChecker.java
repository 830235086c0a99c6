/*
 * Checks only that the two organization tables used for consolidation exist, tagging any finding
 * with the BG_Consolidation name and the entity dimension number.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;

import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

public class EASCslChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		return new EASCslChecker(param, context);
	}

	@SuppressWarnings("unused")
	protected EASCslChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		super(param, context);
	}

	@Override
	protected String getCategoryInfo() {
		return "checker-consolidation";
	}

	@Override
	public List<IEASUpgradeResult> check() {

		// 检查必须的表是否存在
		String[] checkTables = new String[] { "T_ORG_TREE", "T_ORG_STRUCTURE" };
		// The boolean from existTables is not needed because nothing else is checked afterwards.
		// Whatever was placed in the result list is returned either way.
		existTables(getParam(), getResults(),
				"BG_Consolidation", SysDimensionEnum.Entity.getNumber(), getCategoryInfo(), checkTables);

		return getResults();
	}

}
