/*
 * Checks the EAS organization dimension before upgrade. Once its source tables are confirmed, it
 * picks one view linked to BG_Organization in the current schema. It then asks
 * EASUpgradeCheckUtils for members under that view whose parent is missing. Each problem becomes
 * an error tagged with the Entity dimension number, added to the inherited result list, which
 * every path returns.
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
import kd.epm.eb.business.easupgrade.utils.EASUpgradeCheckUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 检查组织维度是否关联编制视图，以及编制视图下是否存在没有上级成员的成员
 */
public class EASEntityChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		return new EASEntityChecker(param, context);
	}

	protected EASEntityChecker(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		super(param, context);
	}

    @Override
    protected String getCategoryInfo() {
        return "checker-entity";
    }

	@Override
	public List<IEASUpgradeResult> check() {
		final String[] checkTables = new String[]{"T_MBG_BGORGUNIT","T_MBG_BGORGVIEW"};
		// If existTables reports false, the check ends here and returns whatever the result list
		// already holds; no view lookup runs.
		if (!existTables(getParam(), getResults(), "BG_Organization", SysDimensionEnum.Entity.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}
		final IEASSchema easSchema = getContext().getEASSchema();

		//优先取编制视图，没有则取第一个关联的成员
        EASMember editView = null;
        final List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(this.getParam(), easSchema.getSchemaId(), "BG_Organization");
        // Every member of type 2 overwrites editView, so when several qualify, the last one in
        // list order wins.
        for (EASMember easMember : easMembers) {
            if (2 == easMember.type) {
                editView = easMember;
            }
        }
        // With no type 2 member, the first linked member is used instead; an empty list leaves
        // editView null.
        if (editView == null && !easMembers.isEmpty()) {
            editView = easMembers.get(0);
        }
        // With no linked member there is no view id to query by, so this is an error and the
        // parent check is skipped.
        if (editView == null) {
            final String msg = ResManager.loadKDString("EAS组织维度没有关联的编制视图，请检查。", "EASEntityChecker_0", "epm-eb-business");
            this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg, null, "BG_Organization", null,SysDimensionEnum.Entity.getNumber()));
            return this.getResults();
        }

		// Only rows whose fviewid equals the chosen view are checked; any other linked views are
		// not looked at.
		final List<String> checkNumbers = EASUpgradeCheckUtils.queryNoExistParent(getParam(), "T_MBG_BGORGUNIT", "fviewid",editView.memberId);
		if (!checkNumbers.isEmpty()) {
			// Numbers are comma-joined into the message, e.g. A01 and A02 give "A01,A02".
			final String numbers = StringUtils.join(checkNumbers, ",");
			final String msg = ResManager.loadResFormat("组织编制视图下存在没有上级成员的维度成员数据（%1），请检查。", "EASEntityChecker_1", "epm-eb-business", numbers);
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg, null, "BG_Organization", null,SysDimensionEnum.Entity.getNumber()));
		}

		return this.getResults();
	}
}
