/*
 * Checks the EAS period dimension. Once its three source tables are confirmed, it loads every
 * member linked to BG_Period in the current schema. It then looks for period display rows, under
 * any of those views, whose parent is missing. Failures are recorded as errors tagged with the
 * BudgetPeriod dimension number, and the shared result list is returned on every path.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeCheckUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 检查期间维度是否关联视图，以及视图下是否存在没有上级成员的成员
 */
public class EASPeriodChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		return new EASPeriodChecker(param, context);
	}

	protected EASPeriodChecker(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		super(param, context);
	}

	@Override
    protected String getCategoryInfo() {
        return "checker-period";
    }

    /**
     * Tables that existTables must find before the check goes on; being static, the array is
     * shared by all instances.
     */
    final static private String[] checkTables = new String[]{"T_MBG_BgPeriod", "T_MBG_BgPeriodType", "T_MBG_BgPeriodDisp"};

	@Override
	public List<IEASUpgradeResult> check() {
		if (!existTables(getParam(), getResults(), "BG_Period", SysDimensionEnum.BudgetPeriod.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}
		final IEASSchema easSchema = getContext().getEASSchema();
		// Unlike the organization check, no single view is chosen here; every linked member takes
		// part.
		final List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(this.getParam(), easSchema.getSchemaId(), "BG_Period");
		// An empty list leaves no view ids to filter by, so an error is added and the parent check
		// is skipped.
		if (easMembers.isEmpty()) {
			final String msg = ResManager.loadKDString("EAS期间维度没有关联的视图，请检查。", "EASPeriodChecker_0", "epm-eb-business");
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg, null, "BG_Period", null,SysDimensionEnum.BudgetPeriod.getNumber()));
			return this.getResults();
		}

        // Member ids become the ftypeid values the parent query filters on; for example, two
        // linked views give a two-element list.
        final List<String> periodViewIds = easMembers.stream().map(easMember -> easMember.memberId).collect(Collectors.toList());
		final List<String> checkNumbers = EASUpgradeCheckUtils.queryNoExistParent(getParam(), "T_MBG_BgPeriodDisp", "ftypeid", periodViewIds);
		if (!checkNumbers.isEmpty()) {
			final String numbers = StringUtils.join(checkNumbers, ",");
			final String msg = ResManager.loadResFormat("期间视图下存在没有上级成员的维度成员数据（%1），请检查。", "EASPeriodChecker_1", "epm-eb-business", numbers);
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg, null, "BG_Period", null,SysDimensionEnum.BudgetPeriod.getNumber()));
		}

		return this.getResults();
	}
}
