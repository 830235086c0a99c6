/*
 * Verifies the EAS element dimension, stored under the metric dimension number. The element table
 * must exist, and at least one member must be linked to BG_Element in the current EAS schema.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

public class EASElementChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		return new EASElementChecker(param, context);
	}

	@SuppressWarnings("unused")
	protected EASElementChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		super(param, context);
	}

	@Override
	protected String getCategoryInfo() {
		return "checker-element";
	}

	@Override
	public List<IEASUpgradeResult> check() {

		// 首先检查必须的表是否存在
		String[] checkTables = new String[] { "T_MBG_BGELEMENT" };
		// If the table check fails the method returns at once, so the member lookup never runs
		// against a missing table.
		if (!existTables(getParam(), getResults(),
				"BG_Element", SysDimensionEnum.Metric.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}

		IEASSchema easSchema = getContext().getEASSchema();

		// Only whether the list is empty is tested; the members are not examined, so a single
		// linked member lets the check pass.
		List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(),
				"BG_Element");

		// 无成员，提示
		if (easMembers.isEmpty()) {
			String msg = ResManager.loadKDString("EAS版要素维度没有关联的成员，请检查。", "EASElementChecker_0", "epm-eb-business");
			getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg,
					null, "BG_Element", null, SysDimensionEnum.Metric.getNumber()));
		}

		// Returns this checker's own list, which AbstractChecker.call also hands back as the task
		// result.
		return getResults();
	}

}
