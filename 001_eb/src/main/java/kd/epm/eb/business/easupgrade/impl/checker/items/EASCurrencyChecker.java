/*
 * Verifies the EAS currency dimension: the currency table must exist, and the dimension must have
 * at least one member linked in the current EAS schema, otherwise a single error result is added.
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

public class EASCurrencyChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		return new EASCurrencyChecker(param, context);
	}

	@SuppressWarnings("unused")
	protected EASCurrencyChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		super(param, context);
	}

	@Override
	protected String getCategoryInfo() {
		return "checker-currency";
	}

	@Override
	public List<IEASUpgradeResult> check() {

		// 首先检查必须的表是否存在
		String[] checkTables = new String[] { "T_BD_CURRENCY" };
		// Returning early on missing tables skips the member lookup, so only the table findings
		// are reported.
		if (!existTables(getParam(), getResults(),
				"BG_Currency", SysDimensionEnum.Currency.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}

		IEASSchema easSchema = getContext().getEASSchema();

		// Only whether this list is empty matters; the members themselves are not inspected, so
		// one linked member is enough to pass.
		List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(),
				"BG_Currency");

		// 无成员，提示
		if (easMembers.isEmpty()) {
			String msg = ResManager.loadKDString("EAS币别维度没有关联的成员，请检查。", "EASCurrencyChecker_0", "epm-eb-business");
			getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg,
					null, "BG_Currency", null, SysDimensionEnum.Currency.getNumber()));
		}

		// Reached with or without the error, since the missing-member case does not return early.
		return getResults();
	}

}
