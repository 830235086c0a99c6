/*
 * Looks for codes repeated inside a custom property category in the synced EAS data and reports
 * them all in one error. A grouped query first collects duplicate codes, keyed by dimension id, or
 * by source type when the dimension id is empty. Those keys are then looked up in the synced
 * dimension table to build readable labels. Unlike the dimension checkers, the error carries only
 * the category and the message.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 检查自定义属性分类下是否存在重复编码
 */
public class EASPropertyChecker extends AbstractChecker {

	public static IRunChecker get(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		return new EASPropertyChecker(param, context);
	}

	protected EASPropertyChecker(@NotNull final IEASUpgradeParam param, @NotNull final IEASUpgradeContext context) {
		super(param, context);
	}

    @Override
    protected String getCategoryInfo() {
        return "checker-property";
    }

	final static private String[] checkTables = new String[]{"T_MBG_BGPROPERTYSORT", "T_MBG_BGPROPERTY", "T_MBG_PROPERTYREFSOURCE"};

	@Override
	public List<IEASUpgradeResult> check() {
		// Called with a null dimension name and number; if any listed table is missing, the check
		// stops with the results gathered so far.
		if (!existTables(getParam(), getResults(), null, null, getCategoryInfo(), checkTables)) {
			return getResults();
		}
		final Map<String,String> propertyNumbers = new HashMap<>();

		String syncPropertyTable = getParam().getSyncTableName("T_MBG_BGPROPERTYSORT");
		SqlBuilder sql = new SqlBuilder();
		// A row comes back only when the same fnumber occurs more than once for one fmbgdimid and
		// fsourcetype pair, e.g. two rows with code P01 under one dimension.
		sql.append("select fmbgdimid, fnumber, fsourcetype, count(fid) from " + syncPropertyTable + " group by fmbgdimid, fnumber, fsourcetype having count(fid) > 1");
		try (final DataSet ds = DB.queryDataSet("checkProperty", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for(Row row : ds){

					// The key is the dimension id when present, otherwise fsourcetype. Only one
					// code is kept per key, so a later row for the same key replaces the earlier
					// code.
					String easDimId = row.getString("fmbgdimid");
					if (StringUtils.isNotEmpty(easDimId)) {
						propertyNumbers.put(row.getString("fmbgdimid"), row.getString("fnumber"));
					} else {
						propertyNumbers.put(row.getString("fsourcetype"), row.getString("fnumber"));
					}
				}
			}
		}

		// Runs only when at least one duplicate was found; otherwise no result is added.
		if (CollectionUtils.isNotEmpty(propertyNumbers)) {
			final String syncDimTable = getParam().getSyncTableName("T_MBG_MBGDIM");
			final Map<String, EASDim> easDimMap = Maps.newHashMapWithExpectedSize(propertyNumbers.size());
			sql = new SqlBuilder();
			sql.append("select fid, fnumber, fsrcnumber, freffield, fname_l1, fname_l2, fname_l3, fdescription_l1, fdescription_l2, fdescription_l3 from " + syncDimTable + " where ");
			// Every key, whether a dimension id or a source type, is looked up as an fid value.
			sql.appendIn("fid", propertyNumbers.keySet().toArray(new String[0]));
			try (final DataSet ds = DB.queryDataSet("queryEASDIM", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for(Row row : ds){
						final EASDim easDim = EASDim.of(row);
						easDimMap.put(easDim.getId(),easDim);
					}
				}
			}
			final List<String> msgs = new ArrayList<>();
			for (Map.Entry<String,String> entry : propertyNumbers.entrySet()) {
				// A found dimension gives a label of its number and name joined by '-'. Keys not
				// found are matched against the two fixed literal keys below, and any other key
				// adds no text.
				final EASDim easDim = easDimMap.get(entry.getKey());
				if (null != easDim) {
					final String msg = ResManager.loadResFormat("维度(%1)下编码(%2)", "EASPropertyChecker_0", "epm-eb-business", easDim.getNumber() + '-'+easDim.getName(), entry.getValue());
					msgs.add(msg);
				} else if ("33F82845".equals(entry.getKey())) {//组织维度自定义属性
					final String msg = ResManager.loadResFormat("维度(%1)下编码(%2)", "EASPropertyChecker_0", "epm-eb-business", "BG_Organization", entry.getValue());
					msgs.add(msg);
				} else if ("E68E9293".equals(entry.getKey())) {//科目属性
					final String msg = ResManager.loadResFormat("维度(%1)下编码(%2)", "EASPropertyChecker_0", "epm-eb-business", "BG_Account", entry.getValue());
					msgs.add(msg);
				}
			}

			// All entry texts are joined with ',' into the single error message.
			final String msg = StringUtils.join(msgs, ',');
			this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), ResManager.loadResFormat("EAS自定义属性分类下存在(%1)重复，请检查。", "EASPropertyChecker_1", "epm-eb-business", msg)));
		}
		return this.getResults();
	}
}
