/*
 * Confirms that the EAS scenario source table exists and that at least one member is linked to
 * BG_Scenario in the current schema. If no member is linked, it records an error tagged with the
 * DataType dimension number. No member data is read beyond that link, and the inherited result
 * list is returned on every path.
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

/**
 * 检查情景维度是否有关联的成员
 */
public class EASScenarioChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		return new EASScenarioChecker(param, context);
	}

	protected EASScenarioChecker(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		super(param, context);
	}

	@Override
    protected String getCategoryInfo() {
        return "checker-scenario";
    }

	@Override
	public List<IEASUpgradeResult> check() {
		final String[] checkTables = new String[]{"T_MBG_BGSCENARIO"};
		// Scenario is paired with the DataType dimension number here, and the error below uses the
		// same number.
		if (!existTables(getParam(), getResults(), "BG_Scenario", SysDimensionEnum.DataType.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}
		final IEASSchema easSchema = getContext().getEASSchema();
		final List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(this.getParam(), easSchema.getSchemaId(), "BG_Scenario");
		// An empty link list is the only failure this check reports.
		if (easMembers.isEmpty()) {
			final String msg = ResManager.loadKDString("EAS情景维度没有关联的成员，请检查。", "EASScenarioChecker_0", "epm-eb-business");
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg, null, "BG_Scenario", null,SysDimensionEnum.DataType.getNumber()));
			return this.getResults();
		}

		// Reached with no new result when at least one member is linked.
		return this.getResults();
	}
}
