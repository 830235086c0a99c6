/*
 * Verifies the EAS account dimension before upgrade. The account tables must exist, the dimension
 * must be linked to a view in the current EAS schema, and no account under that view may lack its
 * parent. Each failure is recorded as an error result in this checker's list rather than thrown.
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

public class EASAccountChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		return new EASAccountChecker(param, context);
	}

	@SuppressWarnings("unused")
	protected EASAccountChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		super(param, context);
	}

	@Override
	protected String getCategoryInfo() {
		return "checker-account";
	}

	@Override
	public List<IEASUpgradeResult> check() {

		// 首先检查必须的表是否存在
		String[] checkTables = new String[] { "T_MBG_BGACCOUNT", "T_MBG_BGACCOUNTVIEW" };
		// When existTables returns false, the remaining steps are skipped, since the parent query
		// below reads T_MBG_BGACCOUNT.
		if (!existTables(getParam(), getResults(),
				"BG_Account", SysDimensionEnum.Account.getNumber(), getCategoryInfo(), checkTables)) {
			return getResults();
		}

		IEASSchema easSchema = getContext().getEASSchema();

		// 检查视图
		EASMember accountView = null;
		List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(),
				"BG_Account");
		// Only the first linked member is taken as the view; any further ones are ignored.
		if (!easMembers.isEmpty()) {
			accountView = easMembers.get(0);
		}
		if (accountView == null) {
			String msg = ResManager.loadKDString("EAS科目维度没有关联的视图，请检查。", "EASAccountChecker_0", "epm-eb-business");
			getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg,
					null, "BG_Account", null, SysDimensionEnum.Account.getNumber()));
			// Stops here because the parent query below needs the view's memberId.
			return getResults();
		}

		// 检查视图下是否存在没有上级成员的科目
		List<String> checkNumbers = EASUpgradeCheckUtils.queryNoExistParent(getParam(),
				"T_MBG_BGACCOUNT", "fbgaccountviewid", accountView.memberId);
		if (!checkNumbers.isEmpty()) {
			// For example, unparented numbers 1001 and 1002 become "1001,1002" and fill %1 of the
			// message, giving a single error however many accounts are affected.
			String numbers = StringUtils.join(checkNumbers, ",");
			String msg = ResManager.loadResFormat("科目视图下存在没有上级成员的维度成员数据（%1），请检查。",
					"EASAccountChecker_1", "epm-eb-business", numbers);
			getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg,
					null, "BG_Account", null, SysDimensionEnum.Account.getNumber()));
		}

		return getResults();
	}

}
