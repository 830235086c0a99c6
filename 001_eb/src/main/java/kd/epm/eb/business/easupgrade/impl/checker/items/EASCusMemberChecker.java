/*
 * Verifies that every custom dimension view referenced by the current EAS schema has a row in the
 * view table named by getSyncTableName. It gathers the referenced view ids and looks them up with
 * one IN query. It then adds an error naming each custom dimension whose view id was not found.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.constant.BgBaseConstant;

import org.jetbrains.annotations.NotNull;

public class EASCusMemberChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		return new EASCusMemberChecker(param, context);
	}

	@SuppressWarnings("unused")
	protected EASCusMemberChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {

		super(param, context);
	}

	@Override
	protected String getCategoryInfo() {
		return "checker-cus";
	}

	@Override
	public List<IEASUpgradeResult> check() {

		// 首先检查必须的表是否存在
		String[] checkTables = new String[] { "T_MBG_MBGMEMBER", "T_MBG_MBGVIEW" };
		// No dimension name or number is passed, because this finding concerns all custom
		// dimensions at once.
		if (!existTables(getParam(), getResults(),
				null, null, getCategoryInfo(), checkTables)) {
			return getResults();
		}

		IEASSchema easSchema = getContext().getEASSchema();

		// 检查自定义维度视图
		List<EASMember> easCusViews = EASDimUpgradeUtils.getCusDimRefMember(getParam(), easSchema.getSchemaId());
		// With no referenced views the query is skipped, so an IN clause is never built from an
		// empty set.
		if (!easCusViews.isEmpty()) {

			Set<String> existViewIds = Sets.newLinkedHashSetWithExpectedSize(easCusViews.size());
			// The set drops duplicate ids before they go into the IN clause. The original list is
			// still walked below, so two views sharing a missing id give two errors.
			Set<String> cusViewIds = easCusViews.stream().map(EASMember::getMemberId).collect(Collectors.toSet());
			String syncCusViewTable = getParam().getSyncTableName("T_MBG_MBGVIEW");
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid from " + syncCusViewTable + " where ");
			sql.appendIn("fid", cusViewIds.toArray());
			// try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet ds = DB.queryDataSet("queryEASCusView", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						existViewIds.add(row.getString("fid"));
					}
				}
			}

			for (EASMember view : easCusViews) {
				// For example, views with ids 10 and 20 where the query returns only 10 yield one
				// error, for the view with id 20. That error uses the view's number as both the
				// dimension name and the dimension number.
				if (!existViewIds.contains(view.getMemberId())) {
					String msg = ResManager.loadResFormat("EAS存在自定义维度(%1)的视图信息不存在，请检查。",
							"EASCusMemberChecker_0", "epm-eb-business", view.number);
					getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg,
							null, view.number, null, view.number));
				}
			}
		}

		return getResults();
	}

}
