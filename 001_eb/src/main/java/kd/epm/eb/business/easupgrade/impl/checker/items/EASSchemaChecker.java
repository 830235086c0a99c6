/*
 * Enforces limits on how many dimensions the EAS scheme may use. It counts distinct dimension
 * numbers: seven built-in ones always, plus each one set on the scheme whose view row has fstandby
 * 0 and that exists in the synced dimension table, except BG_Consolidation. More than 16 is an
 * error. The scheme's period types are then read, and unless they are exactly the single type MONT
 * the limit drops to 15. Having no usable period type gives a warning instead.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;

import org.jetbrains.annotations.NotNull;

/**
 * 方案关联的维度个数（不含合并维度）最多16个，期间分类不是单一的月时最多15个
 */
public class EASSchemaChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		return new EASSchemaChecker(param, context);
	}

	protected EASSchemaChecker(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		super(param, context);
	}

	@Override
    protected String getCategoryInfo() {
        return "checker-schema";
    }

	@Override
	public List<IEASUpgradeResult> check() {
		final String[] checkTables = new String[]{"T_MBG_BGSCHEME"};
		if (!existTables(getParam(), getResults(), null, null, getCategoryInfo(), checkTables)) {
			return getResults();
		}

		final String syncDimSetMember = getParam().getSyncTableName("T_MBG_BGDIMSETTINGSMEMBER");
		final String syncDimSet = getParam().getSyncTableName("T_MBG_BGDIMSETTINGS");
		final String syncDimView = getParam().getSyncTableName("T_MBG_MBGVIEW");
		final String syncDim = getParam().getSyncTableName("T_MBG_MBGDIM");

		SqlBuilder sql = new SqlBuilder();
		// The scheme id fills the ? placeholder, while table names come from getSyncTableName.
		sql.append("select t.fid, t.fdimnumber, m.fmemberid, v.fstandby from " + syncDimSet + " t join " + syncDimSetMember
				+ " m on t.fid = m.fbgdimsettingsid join " + syncDimView + " v on m.fmemberid = v.fid where t.fbgschemeid = ? "
				+ "and t.fdimnumber in (select fnumber from " + syncDim + ") and v.fstandby = 0", this.getContext().getEASSchema().getSchemaId());

		// Seeded with seven built-in dimensions so they count even when the query returns none;
		// being a set, a repeated number counts once.
		final Set<String> dimNumbers = Sets.newHashSetWithExpectedSize(32);
		dimNumbers.add("BG_Organization");
		dimNumbers.add("BG_Account");
		dimNumbers.add("BG_Period");
		dimNumbers.add("BG_Scenario");
		dimNumbers.add("BG_Version");
		dimNumbers.add("BG_Currency");
		dimNumbers.add("BG_Element");
		try (final DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					if ("BG_Consolidation".equals(row.getString("fdimnumber"))) {
						continue;
					}
					dimNumbers.add(row.getString("fdimnumber"));
				}
			}
		}
		// Example: 7 built-in plus 10 other distinct numbers gives 17, which fails and ends the
		// check before period types are read.
		if (dimNumbers.size() >= 17) {
			final String msg = ResManager.loadResFormat("EAS模型下存在16个以上的维度，系统无法升级，请检查。", "EASSchemaChecker_0", "epm-eb-business");
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg));
			return this.getResults();
		}

		final String syncPeriodType = getParam().getSyncTableName("T_MBG_BgPeriodType");

		sql = new SqlBuilder();
		sql.append("select t.fid, t.fnumber, t.fname_l1, t.fname_l2, t.fname_l3, t.fiscalyear, t.fstartyear, t.fendyear, t.fstartmonth, t.fyear, t.fhalfyear, t.fquarter, "
				+ "t.fmonth, t.ftenday, t.fyearweek, t.fmothweek, t.fday, t.fselfdefined from " + syncPeriodType + " t join " + syncDimSetMember
				+ " m on t.fid = m.fmemberid join " + syncDimSet + " dim on m.fbgdimsettingsid = dim.fid where dim.fbgschemeid = ?", getContext().getEASSchema().getSchemaId());

		final Set<String> periodTypes = new HashSet<>(32);
		try (final DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					// Rows rejected by canDealCustomPeriod are left out, so a scheme with only
					// unsupported period types ends with an empty set.
					if (!canDealCustomPeriod(row)) {
						continue;
					}
					periodTypes.add(row.getString("fnumber"));
				}
			}
		}
		// This is a warning rather than an error, and returning here skips the 15-dimension check
		// below.
		if (periodTypes.isEmpty()) {
			final String msg = ResManager.loadKDString("EAS方案关联的期间分类不可升级（不支持旬、年周、月周、日期间），请检查。", "EASDimsUpgrade_1", "epm-eb-business");
			this.getResults().add(EASUpgradeResult.warring(this.getCategoryInfo(), msg));
			return this.getResults();
		}

		// The set is unordered, so defaultType is a reliable sample only when the set holds one
		// type.
		final String defaultType = periodTypes.iterator().next();
		// Example: 16 dimensions pass with only MONT, but with MONT plus a second type, or one
		// non-MONT type, 16 reaches the limit and an error is added.
		if (periodTypes.size() > 1 || !"MONT".equals(defaultType)) {//如果期间分类有多个或者不是系统月 做以下校验
			if (dimNumbers.size() >= 16) {
				final String msg = ResManager.loadKDString("EAS模型下存在15个以上的维度（需要升级自定义维度维度），系统无法升级，请检查。", "EASSchemaChecker_1", "epm-eb-business");
				this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg));
			}
		}

		return this.getResults();
	}
}
