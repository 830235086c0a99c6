/*
 * Looks up the exchange rate for a conversion context and, when no directly maintained rate
 * exists, derives a triangle rate through a medium currency, saves it as a rate row and writes its
 * values into the model's OLAP cube. queryExchange and queryExchangeByGiven resolve the model,
 * scenario, year and period ids, shifting to the previous period (and year) on request.
 * queryExchangeImpl then packs the chosen row into a RateModel. queryTriangleExchangeRate maps the
 * org to the model's preset rate scheme (cached per thread by queryOrgRate) and tries three
 * sources in turn: a medium currency fixed on the source currency, a direct non-triangle rate, and
 * a graph search over rates leaving the source and entering the target. Derived rows are built by
 * getTriangleRateObject, saved, and then pushed to the cube cell by cell by saveOrUpdateTriangle
 * and saveExchangeRate4Rows, in that order.
 */
package kd.epm.eb.ebBusiness.convert.query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.graph.DGraph;
import kd.epm.eb.common.ebcommon.common.graph.Edge;
import kd.epm.eb.common.ebcommon.common.graph.ListDGraph;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.convert.ctx.ICvtContext;
import kd.epm.eb.ebBusiness.exception.CvtExchangeException;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ModelServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper; its static state is the logger and the constant column and member tables
 * below.
 */
public class ExchangeQueryService {



	public static final Log log = LogFactory.getLog(ExchangeQueryService.class);


	/**
	 * The six base rate columns that saveOrUpdateTriangle writes to the cube, one cube save per
	 * column; saveExchangeRate4Rows maps each of them to an account member.
	 */
	private static final String[] rateColumns4Olap = {
			"beginyear",
			"boyaveragerate",
			"boyuserdefinedrate",
			"periodend",
			"average",
			"userdefine"
	};

	/**
	 * All 26 rate columns (6 base, 10 user-defined, 10 beginning-of-year user-defined) that
	 * getTriangleRateObject computes for a triangle row; each name is read by name from loaded
	 * rows, so it must also appear in getSelectFields and getTriangleSelectFields.
	 */
	private static final String[] rateColumns = {
			"boyaveragerate",
			"beginyear",
			"periodend",
			"average",
			"userdefine",
			"boyuserdefinedrate",

			"userdefinedrate1",
			"userdefinedrate2",
			"userdefinedrate3",
			"userdefinedrate4",
			"userdefinedrate5",
			"userdefinedrate6",
			"userdefinedrate7",
			"userdefinedrate8",
			"userdefinedrate9",
			"userdefinedrate10",

			"boyuserdefinedrate1",
			"boyuserdefinedrate2",
			"boyuserdefinedrate3",
			"boyuserdefinedrate4",
			"boyuserdefinedrate5",
			"boyuserdefinedrate6",
			"boyuserdefinedrate7",
			"boyuserdefinedrate8",
			"boyuserdefinedrate9",
			"boyuserdefinedrate10"
	};

	/**
	 * Number of the entity member that holds the model's common rate scheme; queryOrgRate resolves
	 * every org to this member's id.
	 */
	private static final String RatePreset = "RatePreset";

	/**
	 * 根据orgId 得到相关汇率
	 * 会加载上期数据
	 *
	 * @param ctx
	 * @param orgId
	 * @param isCurrentPeriod 是否当前期间
	 * @param cvtCurrencyNum 转换币
	 * @param srcCurrencyNum 源币
	 * @return
	 */
	public static RateModel queryExchangeByGiven(ICvtContext ctx,
												 long orgId,
												 boolean isCurrentPeriod,
												 String cvtCurrencyNum,
												 String srcCurrencyNum) {

		// Scenario and model always come straight from the context; only the year and period may
		// move back below.
		long scenarioId = ctx.getScenarioVo().id;
		long yearId = ctx.getCvtYearVo().id;
		// Stays 0 only until one of the two branches below assigns the real period id.
		long periodId = 0;
		long modelId = ctx.getModelVo().id;
		String periodNum = ctx.getCvtPeriodVo().number;
		String fyNum = ctx.getCvtYearVo().number;
		// Current period: ids and numbers are taken unchanged from the context.
		if (isCurrentPeriod) {
			periodId = ctx.getCvtPeriodVo().id;
		} else {
			//根据模型和上期的编码 找到上期的Id
			DynamicObject periodDyna = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",
					"id,number",
					new QFBuilder().add("model", "=", modelId)
							.add("number", "=", ctx.getPrePeriod())
							.toArray());

			// The previous period is found by the number ctx.getPrePeriod() returns within this
			// model; the code relies on that member existing.
			periodId = periodDyna.getLong("id");
			periodNum = periodDyna.getString("number");
			// When the conversion period is the first of its year, the previous period lies in the
			// prior year, so the year id and number are moved back too.
			if (PeriodUtils.isFirstPeriod(ctx.getCvtPeriodVo().number)) {
				Optional<String> optYear = PeriodUtils.getLastYear(ctx.getModelVo().number, ctx.getCvtYearVo().number);
				if (!optYear.isPresent()) {
					// No prior year member in the model stops the conversion with the current year
					// and the previous period number in the message.
					throw new KDBizException(ResManager.loadResFormat("获取当前年[%1]的上一年第[%2]期汇率时，找不到年成员。",
							"ExchangeQueryService_0", "epm-eb-spread", ctx.getCvtYearVo().number, ctx.getPrePeriod()));
				}
				// The prior year member is looked up by the year number PeriodUtils.getLastYear
				// returned.
				DynamicObject fyDyna = BusinessDataServiceHelper.loadSingleFromCache("epm_yearmembertree",
						"id,number",
						new QFBuilder().add("model", "=", modelId)
								.add("number", "=", optYear.get())
								.toArray());

				yearId = fyDyna.getLong("id");
				fyNum = fyDyna.getString("number");
			}
		}
		// fyNum and periodNum are passed only so the "rate missing" message can name the year and
		// period that were searched.
		return queryExchangeImpl(
				modelId,
				scenarioId,
				yearId,
				periodId,
				orgId,
				srcCurrencyNum,
				cvtCurrencyNum,
				fyNum,
				periodNum);
	}

	/**
	 * Uses the context's conversion org and source currency, so callers only choose the period and
	 * the target currency.
	 */
	public static RateModel queryExchange(ICvtContext ctx, boolean isCurrentPeriod, String cvtCurrencyNum) {
		return queryExchangeByGiven(ctx, ctx.getCvtOrgVo().id, isCurrentPeriod, cvtCurrencyNum, ctx.getSrcCurrencyVo().number);
	}


	/**
	 * Finds the rate row via queryTriangleExchangeRate and converts it into a RateModel; when no
	 * row can be found or derived it throws CvtExchangeException instead of returning null.
	 */
	private static RateModel queryExchangeImpl(long modelId,
											   long scenarioId, long yearId, long periodId,
											   long orgId,
											   String srcCurrencyNum,
											   String cvtCurrencyNum,
											   String fyNum,
											   String periodNum) {

		//查找汇率
		DynamicObject ratedot = queryTriangleExchangeRate(modelId, scenarioId, yearId, periodId, orgId, srcCurrencyNum, cvtCurrencyNum);

		// Null means neither a direct rate nor any triangle rate could be found for the pair.
		if (ratedot != null) {
			//精度在这里取到
			DynamicObject rightObj = null;
			// A non-zero fromid means the row refers to another rate row; the values then come
			// from that referenced row and isMultiply is false, while a self-contained row gives
			// true.
			Long fromid = ratedot.getLong("fromid");
			boolean isMultiply = false;
			if (fromid == 0) {
				//未引用其他汇率时，直接使用该汇率，左乘
				rightObj = ratedot;
				isMultiply = true;
			} else {
				//引用了其他汇率，取被引用的汇率
				isMultiply = false;
				QFilter qfilterid = new QFilter("id", "=", fromid);
				// The referenced row is loaded by id with the full rate column list; a dangling
				// reference ends in CvtExchangeException.
				rightObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				if (rightObj == null) {
					throw new CvtExchangeException(ResManager.loadKDString("汇率数据有误", "ExchangeQueryService_1", "epm-eb-spread", new Object[0]));
				}
			}


			// "BOYRate", "BOYAverageRate", "BOYUserdefinedRate", "ClosingRate", "AverageRate", "UserdefinedRate"
			Map<String, BigDecimal> rateMap = new HashMap<>(26);
			// rateMap gives callers the rates by rate name; each base name maps to one column,
			// e.g. ClosingRate to periodend and BOYRate to beginyear.
			rateMap.put("BOYRate", rightObj.getBigDecimal("beginyear"));
			rateMap.put("BOYAverageRate", rightObj.getBigDecimal("boyaveragerate"));
			rateMap.put("BOYUserdefinedRate", rightObj.getBigDecimal("boyuserdefinedrate"));
			rateMap.put("ClosingRate", rightObj.getBigDecimal("periodend"));
			rateMap.put("AverageRate", rightObj.getBigDecimal("average"));
			rateMap.put("UserdefinedRate", rightObj.getBigDecimal("userdefine"));

			//BOYUserdefinedRate1...10;  UserdefinedRate1...10;
			for (int i = 1; i <= 10; i++) {
				// Adds the 20 numbered names, e.g. i = 3 maps BOYUserdefinedRate3 to
				// boyuserdefinedrate3 and UserdefinedRate3 to userdefinedrate3.
				rateMap.put("BOYUserdefinedRate" + i, rightObj.getBigDecimal("boyuserdefinedrate" + i));
				rateMap.put("UserdefinedRate" + i, rightObj.getBigDecimal("userdefinedrate" + i));
			}

			// Precision and entity number are read from the same row that supplied the values,
			// i.e. the referenced row when fromid is non-zero.
			RateModel ratemodel = new RateModel(
					rightObj.getBigDecimal("beginyear"),
					rightObj.getBigDecimal("boyaveragerate"),
					rightObj.getBigDecimal("boyuserdefinedrate"),
					rightObj.getBigDecimal("periodend"),
					rightObj.getBigDecimal("average"),
					rightObj.getBigDecimal("userdefine"),
					rateMap,
					isMultiply,
					rightObj.getInt("precision"),
					rightObj.getString("entity.number")
			);
			return ratemodel;
		}

		// Reached only when no rate row exists; the message names year, period and the
		// source->target currency pair that was searched.
		throw new CvtExchangeException(ResManager.loadResFormat("请维护[%1]年[%2]期(%3->%4)的汇率。",
				"ExchangeQueryService_2", "epm-eb-spread", fyNum, periodNum, srcCurrencyNum, cvtCurrencyNum));
	}


	/**
	 * @return
	 */
	private static String getSelectFields() {
		// Columns loaded for a full rate row: fromid and precision feed queryExchangeImpl,
		// triangle lets queryTriangleExchangeRate tell derived rows from maintained ones, and
		// entity, model, scene, fy and period are needed by getDimensionNumber when such a row is
		// later saved to the cube.
		return "beginyear,periodend,average,userdefine,boyaveragerate,boyuserdefinedrate,fromid,precision,entity.number" +
				",userdefinedrate1,userdefinedrate2,userdefinedrate3,userdefinedrate4,userdefinedrate5," +
				"userdefinedrate6,userdefinedrate7,userdefinedrate8,userdefinedrate9,userdefinedrate10"
				+ ",boyuserdefinedrate1," +
				"boyuserdefinedrate2,boyuserdefinedrate3,boyuserdefinedrate4,boyuserdefinedrate5,boyuserdefinedrate6," +
				"boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9,boyuserdefinedrate10"
				+ ",entity,model,scene,fy,period,triangle";
	}

	/**
	 * @param modelid
	 * @param scenarioid
	 * @param yearid
	 * @param periodid
	 * @param orgRateId
	 * @param srcCurrencyNum
	 * @param cvtCurrencyNum
	 * @return
	 */
	private static DynamicObject queryExchangeRate(long modelid, long scenarioid, long yearid, long periodid, long orgRateId, String srcCurrencyNum, String cvtCurrencyNum) {
		// Matches exactly one rate scheme cell: model, scenario, year and period ids, the scheme
		// entity id and the two currencies by number.
		QFilter modelqfilter = new QFilter("model", "=", modelid);
		QFilter scenarioqfilter = new QFilter("scene", "=", scenarioid);
		QFilter yearfilter = new QFilter("fy", "=", yearid);
		QFilter periodfilter = new QFilter("period", "=", periodid);
		QFilter cvtorgfilter = new QFilter("entity", "=", orgRateId);
		// Currencies are matched by number through the source and target references, not by id.
		QFilter srcCurrencyfilter = new QFilter("source.number", "=", srcCurrencyNum);
		QFilter cvtCurrencyfilter = new QFilter("target.number", "=", cvtCurrencyNum);

		String selectFields = getSelectFields();

		QFilter[] queryqfilter = new QFilter[]{modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter, srcCurrencyfilter, cvtCurrencyfilter};
		// Returns null when no row matches; this row is what queryTriangleExchangeRate passes on
		// as oldRate, so a recomputed triangle overwrites it instead of adding a second row.
		DynamicObject ratedot = BusinessDataServiceHelper.loadSingleFromCache("eb_exchagerate", selectFields, queryqfilter);

		return ratedot;
	}

	/**
	 * 获取机构对应的汇率方案信息
	 *
	 * @param modelId
	 * @param orgId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static Map<String, Object> queryOrgRate(
			Long modelId
			, Long orgId
			, Long scenarioId
			, Long yearId
			, Long periodId
	) {
		// Cache key per org, scenario, year and period, e.g. org 10, scenario 20, year 30, period
		// 40 gives "rateScheme|10|20|30|40"; modelId is not part of it, and all four ids must be
		// non-null for toString.
		String key = "rateScheme|" + orgId.toString() +
				"|" + scenarioId.toString() +
				"|" + yearId.toString() +
				"|" + periodId.toString();

		//cache
		Map<String, Object> rateScheme = (Map<String, Object>) ThreadCache.get(key);
		// A hit returns the same map instance that was filled earlier in this thread.
		if (rateScheme != null) {
			return rateScheme;
		}

		// The org is loaded only for its level, which decides isautoconvert below.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "epm_entitymembertree", "number, level");
		// Level 2 orgs get isautoconvert false, all other levels true.
		boolean isLevel2 = (org.getInt("level") == 2);
		org.getString("number");

		// The map is registered in the thread cache before it is filled, so later callers in this
		// thread see the same instance once the code below fills it.
		rateScheme = new HashMap<>();
		//返回参数
		ThreadCache.put(key, rateScheme);

		// Query the preset rate scheme of the model.
		QFilter modelQfilter = new QFilter("model", "=", modelId);
		// The scheme is always the model's RatePreset entity member; orgId has no effect on which
		// scheme is chosen.
		QFilter orgNumberQfilter = new QFilter("number", "=", RatePreset);
		DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache(
				"epm_entitymembertree",
				"id, name, number",
				new QFilter[]{modelQfilter, orgNumberQfilter});
		if (presetorg != null) {
			// "exchangerate" holds the preset member's id, which queryTriangleExchangeRate uses as
			// the entity filter on rate rows.
			rateScheme.put("exchangerate", presetorg.getLong("id"));
			//二级组织为false，其他为true
			rateScheme.put("isautoconvert", isLevel2 ? Boolean.FALSE : Boolean.TRUE);
		} else {
			// A model without the preset member cannot convert at all, so this is an error rather
			// than an empty result.
			throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "epm-eb-spread", new Object[0]));
		}
		return rateScheme;
	}

	/**
	 * 查询情景的变动类型
	 *
	 * @return
	 */
	public static DChangeTypeEnum queryScenarioInputChangType(ICvtContext ctx) {
		// Reads the scenario's change-type setting by scenario id from the context.
		DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_scenemembertree",
				"dchangetype",
				new QFBuilder()
						.add("id", "=", ctx.getScenarioVo().id)
						.toArray()
		);
		String dchangetype = dyna.getString("dchangetype");
		// A null or blank setting is treated as "0" before it is mapped to DChangeTypeEnum.
		if (dchangetype == null || dchangetype.trim().equals("")) {
			//未设置时默认为"0"
			dchangetype = "0";
		}

		return DChangeTypeEnum.valueof(dchangetype);
	}

	/**
	 * 查询汇率：源币设置了中间币时按中间币计算三角汇率；
	 * 否则存在非三角的正汇率时直接返回，不存在时按汇率路径计算三角汇率。
	 *
	 * @param modelid
	 * @param scenarioid
	 * @param yearid
	 * @param periodid
	 * @param orgid
	 * @param srcCurrencyNum
	 * @param cvtCurrencyNum
	 * @return
	 */
	public static synchronized DynamicObject queryTriangleExchangeRate(long modelid, long scenarioid, long yearid, long periodid, long orgid, String srcCurrencyNum, String cvtCurrencyNum) {

		//通过组织Id找到汇率方案Id
		long orgRateId = (Long) queryOrgRate(modelid, orgid, scenarioid, yearid, periodid).get("exchangerate");

		// check if exists in exchangerate
		DynamicObject nomalRate = queryExchangeRate(modelid, scenarioid, yearid, periodid, orgRateId,
				srcCurrencyNum, cvtCurrencyNum);

		// 如果有对应的中间币,马上查询是否有这两条中间路径,有直接计算。如果没有返回空。
		QFilter modelfilter = new QFilter("model", "=", modelid);
		// The source currency is looked up as a process member of the model by its number, to read
		// its fixed medium currency.
		QFilter numberfilter = new QFilter("number", "=", srcCurrencyNum);
		DynamicObject sourceProcess = QueryServiceHelper.queryOne("epm_processmembertree", "id,lockcurr.number as mediumnumber", new QFilter[]{modelfilter, numberfilter});
		// The code relies on a process member existing for the source currency; mediumnumber is
		// empty when no medium currency is set.
		String lockcurrNumber = sourceProcess.getString("mediumnumber");
		// A fixed medium currency forces the path src -> medium -> cvt; if either leg is missing
		// the result is null even when a direct rate exists.
		if (!StringUtils.isEmpty(lockcurrNumber)) {
			//check true for nomal-rate is exists
			QFilter[] rateExitFilter = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId, srcCurrencyNum, lockcurrNumber);
			// First leg: source currency to medium currency within the same scheme cell.
			DynamicObject lockRate = QueryServiceHelper.queryOne("eb_exchagerate", getTriangleSelectFields(), rateExitFilter);
			if (lockRate == null) {
				return  null;
			} else {
				//check true for nomal-rate is exists
				QFilter[] rateExitFilter2 = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId, lockcurrNumber, cvtCurrencyNum);
				// Second leg: medium currency to target currency.
				DynamicObject lockRate2 = QueryServiceHelper.queryOne("eb_exchagerate",
						getTriangleSelectFields(), rateExitFilter2);
				if (lockRate2 == null) {
					return  null;
				}
				// nomalRate, which may be null, is passed as oldRate so an existing row for this
				// pair is updated in place rather than duplicated.
				DynamicObject triangleRateObject = getTriangleRateObject(lockRate, lockRate2, nomalRate);
				//triangle 先保存再更新triangle
				SaveServiceHelper.save(new DynamicObject[]{triangleRateObject});
				// After the row is saved, the same values are written into the cube cells for this
				// currency pair.
				saveOrUpdateTriangle(triangleRateObject, srcCurrencyNum, cvtCurrencyNum);
				return triangleRateObject;
			}
		}

		// 没有中间币,且存在非三角汇率的正汇率
		if (nomalRate != null && StringUtils.isBlank(nomalRate.getString("triangle"))) {
			// A direct row with a blank triangle text is a maintained rate and is returned as is;
			// a row that carries a triangle path was derived earlier and is recomputed from the
			// current legs below.
			return nomalRate;
		}

		//三角汇率，支持多个中间币
		return doTriangleRateConvert(modelid, scenarioid, yearid, periodid, orgRateId,
				srcCurrencyNum, cvtCurrencyNum, nomalRate);
	}

	/**
	 * Builds the full set of fixed dimension members for the cube cell of a triangle row, then
	 * saves each base rate column as a separate cube write.
	 */
	private static void saveOrUpdateTriangle(DynamicObject triangleRateObject, String srcCurrencyNum, String cvtCurrencyNum) {
		// Scenario, year, period and entity numbers come from the row's own references.
		Map<String, String> dimensionNumbers = getDimensionNumber(triangleRateObject);
		Long modelId = null;
		// The model field is either a loaded reference object or a bare id, depending on how the
		// row was built, so both forms are handled.
		if (triangleRateObject.get("model") instanceof DynamicObject) {
			modelId = ((DynamicObject) triangleRateObject.get("model")).getLong("id");
		} else {
			modelId = triangleRateObject.getLong("model");
		}
		QFilter modelFilter = new QFilter("id", "=", modelId);
		// The model's flags and defineddim decide which optional dimensions must also be fixed.
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "number,isspptmultrule,isspptdatasort,defineddim",
				new QFilter[]{modelFilter});
		String modelnum = model.getString("number");
		List<Pair<String, String>> pairs = new ArrayList<>();
		// Each pair is (dimension number, member number); the cell needs one member for every
		// dimension of the model.
		Pair<String, String> scene = Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), dimensionNumbers.get(
				DimTypesEnum.SCENARIO.getNumber()));
		Pair<String, String> fy = Pair.onePair(DimTypesEnum.YEAR.getNumber(), dimensionNumbers.get(
				DimTypesEnum.YEAR.getNumber()));
		Pair<String, String> period = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), dimensionNumbers.get(
				DimTypesEnum.PERIOD.getNumber()));
		Pair<String, String> entity = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), dimensionNumbers.get(
				DimTypesEnum.ENTITY.getNumber()));
		// Audit trail, change type and intercompany are fixed to preset members taken by position
		// from PresetConstant lists.
		Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), PresetConstant.AUDITTRIAL_MEMS.get(2));
		Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
		Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2));
		pairs.add(scene);
		pairs.add(fy);
		pairs.add(period);
		pairs.add(entity);
		pairs.add(at);
		pairs.add(ct);
		pairs.add(interCompany);
		// The multi-GAAP dimension is only added when the model supports it.
		if (model.getBoolean("isspptmultrule")) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
			pairs.add(rule);
		}
		// The data sort dimension is fixed to its "Actual" member.
		if (model.getBoolean("isspptdatasort")) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
			pairs.add(rule);
		}
		// MyCompany is fixed to its "MCNone" member only when the model has that dimension.
		if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
			pairs.add(rule);
		}
		ApplicationTypeEnum app = ModelServiceHelper.getModelApp(modelId);
		// For these application types, defineddim is checked by character: e.g. "13" adds Project
		// and MultiBook, each fixed to its short number followed by "None".
		if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
			String defineddim = model.getString("defineddim");
			if (defineddim.contains("1")) {
				pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(), SysDimensionEnum.Project.getShortnumber() + "None"));
			}
			if (defineddim.contains("2")) {
				pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(), SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
			}
			if (defineddim.contains("3")) {
				pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(), SysDimensionEnum.MultiBook.getShortnumber() + "None"));
			}
		}
		// Every user-defined dimension of the model needs a member too; the ids are collected to
		// find their None members.
		List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(modelId);
		Set<Long> dimIDs = new HashSet<>();
		userDefines.forEach(u -> {
			dimIDs.add(u.getLong("id"));
		});
		QFilter dimFilter = new QFilter("dimension", "in", dimIDs);
		QFilter modelFilter4Define = new QFilter("model", "=", modelId);
		QFilter levelFilter = new QFilter("level", "=", 2);
		QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=", 1);
		// Candidate members: level 2 system members of those dimensions whose number ends in
		// "None".
		QFilter numberFilter = new QFilter("number", "like", "%None");
		DynamicObjectCollection dimMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "dimension,number",
				new QFilter[]{modelFilter4Define, dimFilter, numberFilter, levelFilter, isSysFilter});
		// dimMap keeps one member per dimension; if several match, the last one read wins.
		Map<Long, String> dimMap = new HashMap<>();
		for (DynamicObject member : dimMembers) {
			Long dimID = member.getLong("dimension");
			String number = member.getString("number");
			dimMap.put(dimID, number);
		}
		userDefines.forEach(u -> {
			Long dimID = u.getLong("id");
			String dimNumber = u.getString("number");
			// A user-defined dimension with no matching member gets a pair whose member is null.
			Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
			pairs.add(userDefineP);
		});
		// A single triangle row is written per call.
		List<DynamicObject> rows = new ArrayList<>(1);
		rows.add(triangleRateObject);
		// The account member differs per rate column, so each of the six columns is a separate
		// save with its own fixed account.
		for (String property : rateColumns4Olap) {
			saveExchangeRate4Rows(pairs, rows, property, modelnum, srcCurrencyNum,
					cvtCurrencyNum, false);
		}
	}

	/**
	 * Writes the given rate column of each row into the cube cell keyed by source currency as
	 * process member and target currency as currency member.
	 */
	private static void saveExchangeRate4Rows(List<Pair<String, String>> pairs, List<DynamicObject> rows, String property,
											  String modelNumber, String srcCurrencyNum, String cvtCurrencyNum, boolean isDelete) {
		// Maps each base rate column to an account member taken by position from
		// PresetConstant.ACCOUNT_MEMS.
		Map<String, String> columns = new HashMap<>();
		columns.put("beginyear", PresetConstant.ACCOUNT_MEMS.get(2));
		columns.put("periodend", PresetConstant.ACCOUNT_MEMS.get(3));
		columns.put("average", PresetConstant.ACCOUNT_MEMS.get(4));
		columns.put("userdefine", PresetConstant.ACCOUNT_MEMS.get(5));
		columns.put("boyaveragerate", PresetConstant.ACCOUNT_MEMS.get(6));
		columns.put("boyuserdefinedrate", PresetConstant.ACCOUNT_MEMS.get(7));
		// The save command carries the fixed dimensions, the single money measure and the two free
		// dimensions of the cell set.
		SaveCommandInfo info = new SaveCommandInfo();

		// Attaches trace id codes to the save command and logs the collected timing info.
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-ebBatchSave-open");
		ShrekIdCodeUtils.setTraceInfo(info, ShrekIdCodeUtils.getDefaultIdCodes(stats));
		stats.addInfo("end-ebBatchSave-open");
		log.info(stats.toString());

		// All dimensions except account, process and currency are fixed from pairs.
		addFiexdDimension(info, pairs);
		String account = columns.get(property);
		// A column with no mapping is used as the account member name itself.
		account = account == null ? property : account;
		info.addfixedDimension(new String[]{DimTypesEnum.ACCOUNT.getNumber(), account});
		// Only the money field of each cell is written.
		info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});//说明只处理字段金额
		// The two free dimensions give each cell a key of [process member, currency member].
		String[] dimKey = new String[]{DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber()};
		info.setDimensions(dimKey);
		// rowDomain is reused for every row and always holds the same currency pair, so with
		// several rows the last value would win; callers here pass one row.
		String[] rowDomain = new String[2];
		CellSet cellSets = new CellSet(dimKey, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		cellSets.setFromQuery(false);
		for (DynamicObject row : rows) {
			// The source currency number is used as the process member and the target as the
			// currency member.
			rowDomain[0] = srcCurrencyNum;
			rowDomain[1] = cvtCurrencyNum;
			// With isDelete the cell is written with null to clear it; the calls in this class
			// pass false.
			if (isDelete) {
				cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
			} else {
				// The value is rounded to the row's precision, HALF_UP, e.g. 6.123456 at precision
				// 4 becomes 6.1235.
				cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(), row.getBigDecimal(property.toLowerCase())
						.setScale(row.getInt("precision"), RoundingMode.HALF_UP));
			}
		}
		// Sends the cell set to the cube of the model with this number.
		OlapServiceHelper.saveData(info, cellSets, modelNumber);
	}

	/**
	 * Adds each (dimension, member) pair as a fixed dimension in list order.
	 */
	private static void addFiexdDimension(SaveCommandInfo info, List<Pair<String, String>> pairs) {
		for (Pair<String, String> t : pairs) {
			info.addfixedDimension(new String[]{t.p1, t.p2});
		}
	}

	/**
	 * 获取维度编码
	 *
	 * @param triangleRateObject
	 * @return
	 */
	private static Map<String, String> getDimensionNumber(DynamicObject triangleRateObject) {
		// For each of scenario, year, period and entity, the number is read from the reference
		// object when it is loaded, otherwise the member tree is queried by the stored id.
		Map<String, String> number = new HashMap<>(10);
		// Rows built from query results may hold references or bare ids, hence the instanceof
		// check per field.
		if (triangleRateObject.get("scene") instanceof DynamicObject) {
			number.put(DimTypesEnum.SCENARIO.getNumber(), ((DynamicObject) triangleRateObject.get("scene")).getString("number"));
		} else {
			// Fallback: the field holds an id, so the scenario member is queried for its number.
			QFilter scenarioFilter = new QFilter("id", "=", triangleRateObject.get("scene"));
			DynamicObject scenarioObject = QueryServiceHelper.queryOne("epm_scenemembertree", "number",
					new QFilter[]{scenarioFilter});
			number.put(DimTypesEnum.SCENARIO.getNumber(), scenarioObject.getString("number"));
		}
		if (triangleRateObject.get("fy") instanceof DynamicObject) {
			number.put(DimTypesEnum.YEAR.getNumber(), ((DynamicObject) triangleRateObject.get("fy")).getString("number"));
		} else {
			QFilter yearFilter = new QFilter("id", "=", triangleRateObject.get("fy"));
			DynamicObject yearObject = QueryServiceHelper.queryOne("epm_yearmembertree", "number", new QFilter[]{yearFilter});
			number.put(DimTypesEnum.YEAR.getNumber(), yearObject.getString("number"));
		}
		if (triangleRateObject.get("period") instanceof DynamicObject) {
			number.put(DimTypesEnum.PERIOD.getNumber(), ((DynamicObject) triangleRateObject.get("period")).getString("number"));
		} else {
			QFilter periodFilter = new QFilter("id", "=", triangleRateObject.get("period"));
			DynamicObject periodObject = QueryServiceHelper.queryOne("epm_periodmembertree", "number",
					new QFilter[]{periodFilter});
			number.put(DimTypesEnum.PERIOD.getNumber(), periodObject.getString("number"));
		}
		if (triangleRateObject.get("entity") instanceof DynamicObject) {
			number.put(DimTypesEnum.ENTITY.getNumber(), ((DynamicObject) triangleRateObject.get("entity")).getString("number"));
		} else {
			QFilter entityFilter = new QFilter("id", "=", triangleRateObject.get("entity"));
			DynamicObject entityObject = QueryServiceHelper.queryOne("epm_entitymembertree", "number",
					new QFilter[]{entityFilter});
			number.put(DimTypesEnum.ENTITY.getNumber(), entityObject.getString("number"));
		}
		return number;
	}

	/**
	 * 获取三角汇率
	 *
	 * @param modelid
	 * @param scenarioid
	 * @param yearid
	 * @param periodid
	 * @param orgRateId
	 * @param srcCurrencyNum
	 * @param cvtCurrencyNum
	 * @param oldRate
	 * @return
	 */
	private static DynamicObject doTriangleRateConvert(long modelid, long scenarioid, long yearid, long periodid,
													   long orgRateId, String srcCurrencyNum,
													   String cvtCurrencyNum, DynamicObject oldRate) {
		// Loads every rate leaving the source currency in this scheme cell; a null target means no
		// target filter.
		QFilter[] sourceDynamicsFilter = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId,
				srcCurrencyNum, null);
		DynamicObject[] sourceDynamics = BusinessDataServiceHelper.load("eb_exchagerate", getTriangleSelectFields(),
				sourceDynamicsFilter);
		// No rate leaves the source, so no path can exist.
		if (sourceDynamics == null || sourceDynamics.length == 0) {
			return null;
		}
		// Loads every rate entering the target currency in this scheme cell.
		QFilter[] targetDynamicsFilter = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId, null,
				cvtCurrencyNum);
		DynamicObject[] targetDynamics = BusinessDataServiceHelper.load("eb_exchagerate", getTriangleSelectFields(),
				targetDynamicsFilter);
		if (targetDynamics == null || targetDynamics.length == 0) {
			return null;
		}
		// Candidate medium currencies come from a graph built from both rate sets.
		List<String> mediumnums = getMediumNum(sourceDynamics, targetDynamics, srcCurrencyNum, cvtCurrencyNum);
		if (mediumnums == null || mediumnums.size() == 0) {
			return null;
		}
		String mediumnum;
		// A single candidate is used directly, without a priority check.
		if (mediumnums.size() == 1) {
			mediumnum = mediumnums.get(0);
			// Both legs are re-queried with the triangle columns, which include the currency names
			// needed for the triangle text.
			QFilter[] rateExitFilter = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId,
					srcCurrencyNum, mediumnum);
			DynamicObject lockRate = QueryServiceHelper.queryOne("eb_exchagerate", getTriangleSelectFields(),
					rateExitFilter);
			if (lockRate == null) {
				return null;
			} else {
				//check true for nomal-rate is exists
				QFilter[] rateExitFilter2 = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId, mediumnum,
						cvtCurrencyNum);
				DynamicObject lockRate2 = QueryServiceHelper.queryOne("eb_exchagerate",
						getTriangleSelectFields(), rateExitFilter2);
				if (lockRate2 == null) {
					return null;
				}
				// oldRate, when present, is updated in place instead of creating a new row.
				DynamicObject triangleRateObject = getTriangleRateObject(lockRate, lockRate2, oldRate);
				//triangle 先保存再更新triangle
				SaveServiceHelper.save(new DynamicObject[]{triangleRateObject});
				saveOrUpdateTriangle(triangleRateObject, srcCurrencyNum, cvtCurrencyNum);
				return triangleRateObject;
			}
		} else {
			//多个中间币时，取优先级最高的
			QFilter modelFilter = new QFilter("model", "=", modelid);
			// With several candidates only process members under "TCF" with a positive priority
			// are kept.
			QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
			QFilter numberFilter = new QFilter("number", "in", mediumnums);
			QFilter priorityFilter = new QFilter("priority", ">", 0);
			QFilter currencyFilter = modelFilter.and(sourceFilter).and(numberFilter).and(priorityFilter);
			// Ordered by priority ascending and limited to one row, so the smallest positive
			// priority wins, e.g. candidates with priorities 3 and 1 give the one with 1.
			DynamicObject[] currencys = BusinessDataServiceHelper.load("epm_processmembertree", "id,name,number,priority", new QFilter[]{currencyFilter}, "priority asc", 1);
			if (currencys == null || currencys.length == 0) {
				return null;
			}
			// If no candidate qualifies the method has already returned null; otherwise the same
			// two-leg lookup as the single-candidate branch follows.
			mediumnum = currencys[0].getString("number");
			QFilter[] rateExitFilter = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId,
					srcCurrencyNum, mediumnum);
			DynamicObject lockRate = QueryServiceHelper.queryOne("eb_exchagerate", getTriangleSelectFields(),
					rateExitFilter);
			if (lockRate == null) {
				return null;
			} else {
				//check true for nomal-rate is exists
				QFilter[] rateExitFilter2 = createRateExtFilter(modelid, scenarioid, yearid, periodid, orgRateId, mediumnum,
						cvtCurrencyNum);
				DynamicObject lockRate2 = QueryServiceHelper.queryOne("eb_exchagerate",
						getTriangleSelectFields(), rateExitFilter2);
				if (lockRate2 == null) {
					return null;
				}
				DynamicObject triangleRateObject = getTriangleRateObject(lockRate, lockRate2, oldRate);
				//triangle 先保存再更新triangle
				SaveServiceHelper.save(new DynamicObject[]{triangleRateObject});
				saveOrUpdateTriangle(triangleRateObject, srcCurrencyNum, cvtCurrencyNum);
				return triangleRateObject;
			}
		}
	}

	/**
	 * Treats every currency number seen in the two rate sets as a node and every rate as a
	 * directed edge source -> target.
	 */
	private static List<String> getMediumNum(DynamicObject[] sourceDynamics, DynamicObject[] targetDynamics, String srcCurrencyNum, String cvtCurrencyNum) {
		// The set removes duplicates, so a currency seen in many rates becomes one node.
		Set<String> nodeSet = new HashSet<>(10);
		for (int i = 0; i < sourceDynamics.length; i++) {
			nodeSet.add(((DynamicObject) sourceDynamics[i].get("source")).getString("number"));
			nodeSet.add(((DynamicObject) sourceDynamics[i].get("target")).getString("number"));
		}
		for (int i = 0; i < targetDynamics.length; i++) {
			nodeSet.add(((DynamicObject) targetDynamics[i].get("source")).getString("number"));
			nodeSet.add(((DynamicObject) targetDynamics[i].get("target")).getString("number"));
		}
		// All nodes are added before any edge.
		DGraph graph = new ListDGraph();
		for (String number : nodeSet) {
			graph.add(number);
		}
		// Edges keep the rate direction; rates are not added in reverse.
		for (int i = 0; i < sourceDynamics.length; i++) {
			graph.add(new Edge(((DynamicObject) sourceDynamics[i].get("source")).getString("number"),
					((DynamicObject) sourceDynamics[i].get("target")).getString("number")));
		}
		for (int i = 0; i < targetDynamics.length; i++) {
			graph.add(new Edge(((DynamicObject) targetDynamics[i].get("source")).getString("number"),
					((DynamicObject) targetDynamics[i].get("target")).getString("number")));
		}
		// Whatever visit returns for the source and target numbers is taken by the caller as the
		// list of medium currency numbers.
		return graph.visit(srcCurrencyNum, cvtCurrencyNum);
	}

	/**
	 * 从正汇率对象获取三角汇率对象（未保存）
	 *
	 * @param lockRate
	 * @param lockRate2
	 * @param oldRate
	 * @return
	 */
	private static DynamicObject getTriangleRateObject(DynamicObject lockRate, DynamicObject lockRate2, DynamicObject oldRate) {
		// The result uses the finer of the two leg precisions, e.g. legs with 4 and 6 decimals
		// give 6.
		int precision = Math.max(lockRate.getInt("precision"), lockRate2.getInt("precision"));
		// Without an existing row a new one is built; its dimensions come from the first leg and
		// its target currency from the second.
		if (oldRate == null) {
			DynamicObject newTriangleRate = BusinessDataServiceHelper.newDynamicObject("eb_exchagerate");
			// Source currency of the first leg and target of the second make the end-to-end pair.
			newTriangleRate.set("source", lockRate.get("source"));// 币种
			newTriangleRate.set("target", lockRate2.get("target"));// 币种
			newTriangleRate.set("entity", lockRate.get("entity"));//组织
			newTriangleRate.set("model", lockRate.get("model"));//模型
			newTriangleRate.set("scene", lockRate.get("scene"));//情景
			newTriangleRate.set("fy", lockRate.get("fy")); //年
			newTriangleRate.set("period", lockRate.get("period")); //月
			// Triangle text is "source -> medium -> target" from the leg names; a non-empty value
			// marks the row as derived, so queryTriangleExchangeRate recomputes it next time
			// instead of returning it.
			newTriangleRate.set("triangle", lockRate.getString("sourcename") + " -> " + lockRate.getString("targetname")
					+ " -> " + lockRate2.getString("targetname"));//三角汇率
			// When neither leg refers to another row, each rate column is the product of the legs
			// rounded HALF_UP, e.g. 7.0 × 0.14 = 0.98.
			newTriangleRate.set("precision", Math.max(lockRate.getInt("precision"), lockRate2.getInt("precision")));//精度

			//乘法
			if (lockRate.getLong("fromid") == 0L && lockRate2.getLong("fromid") == 0L) {
				// 正无引用
				Stream.of(rateColumns).forEach(rate ->
						newTriangleRate.set(rate,
								lockRate.getBigDecimal(rate)
										.multiply(lockRate2.getBigDecimal(rate))
										.setScale(precision, RoundingMode.HALF_UP))
				);
			} else if (lockRate.getLong("fromid") != 0L && lockRate2.getLong("fromid") == 0L) {
				// 逆有/正无
				QFilter qfilterid = new QFilter("id", "=", lockRate.getLong("fromid"));
				// The first leg refers to another row; each column becomes second leg divided by
				// that row's value, e.g. 1.2 / 0.5 = 2.4, and a zero divisor yields 0.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				// divide
				Stream.of(rateColumns).forEach(rate ->
						newTriangleRate.set(rate,
								fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ?
										BigDecimal.ZERO :
										lockRate2.getBigDecimal(rate)
												.divide(fromObj.getBigDecimal(rate), precision, RoundingMode.HALF_UP))
				);
			} else if (lockRate.getLong("fromid") == 0L && lockRate2.getLong("fromid") != 0L) {
				// 正有/逆无
				QFilter qfilterid = new QFilter("id", "=", lockRate2.getLong("fromid"));
				// The second leg refers to another row; each column becomes first leg divided by
				// that row's value, with 0 for a zero divisor.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				// divide
				Stream.of(rateColumns).forEach(rate ->
						newTriangleRate.set(rate,
								fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ?
										BigDecimal.ZERO :
										lockRate.getBigDecimal(rate).divide(fromObj.getBigDecimal(rate), precision, RoundingMode.HALF_UP))
				);
			} else if (lockRate.getLong("fromid") != 0L && lockRate2.getLong("fromid") != 0L) {
				// 逆有/逆有
				QFilter qfilterid = new QFilter("id", "=", lockRate.getLong("fromid"));
				// Both legs refer to other rows; each column becomes 1 / (first × second), e.g. 2
				// and 4 give 0.125, and 0 when either value is zero.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				QFilter qfilterid2 = new QFilter("id", "=", lockRate2.getLong("fromid"));
				DynamicObject fromObj2 = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid2});
				Stream.of(rateColumns).forEach(rate ->
						newTriangleRate.set(rate,
								(fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ||
										fromObj2.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0) ?
										BigDecimal.ZERO :
										//1.0000/(l1*l2)
										BigDecimal.ONE.divide(
												fromObj.getBigDecimal(rate).multiply(fromObj2.getBigDecimal(rate)),
												precision,
												RoundingMode.HALF_UP
										))
				);
			}
			// Modifier and modify time are set only on new rows.
			newTriangleRate.set("modifier", UserUtils.getUserId());
			newTriangleRate.set("modifytime", TimeServiceHelper.now());
			return newTriangleRate;
		} else {
			// Existing row: its id and dimension references stay; only triangle text, precision
			// and the rate columns are replaced.
			oldRate.set("triangle", lockRate.getString("sourcename") + " -> " + lockRate.getString("targetname")
					+ " -> " + lockRate2.getString("targetname"));//三角汇率
			// The product case for the existing row follows this line, with the same rounding as
			// the new-row branch.
			oldRate.set("precision", Math.max(lockRate.getInt("precision"), lockRate2.getInt("precision")));//精度
			if (lockRate.getLong("fromid") == 0L && lockRate2.getLong("fromid") == 0L) {
				// 正无引用
				Stream.of(rateColumns).forEach(rate ->
						oldRate.set(rate,
								lockRate.getBigDecimal(rate)
										.multiply(lockRate2.getBigDecimal(rate))
										.setScale(precision, RoundingMode.HALF_UP))
				);

			} else if (lockRate.getLong("fromid") != 0L && lockRate2.getLong("fromid") == 0L) {
				// 逆有/正无
				QFilter qfilterid = new QFilter("id", "=", lockRate.getLong("fromid"));
				// Same as the new-row case: second leg divided by the first leg's referenced row.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				// divide
				Stream.of(rateColumns).forEach(rate ->
						oldRate.set(rate,
								fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ?
										BigDecimal.ZERO :
										lockRate2.getBigDecimal(rate).divide(fromObj.getBigDecimal(rate), precision, RoundingMode.HALF_UP))
				);
			} else if (lockRate.getLong("fromid") == 0L && lockRate2.getLong("fromid") != 0L) {
				// 正有/逆无
				QFilter qfilterid = new QFilter("id", "=", lockRate2.getLong("fromid"));
				// Same as the new-row case: first leg divided by the second leg's referenced row.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				// divide
				Stream.of(rateColumns).forEach(rate ->
						oldRate.set(rate,
								fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ?
										BigDecimal.ZERO :
										lockRate.getBigDecimal(rate).divide(fromObj.getBigDecimal(rate), precision, RoundingMode.HALF_UP))
				);
			} else if (lockRate.getLong("fromid") != 0L && lockRate2.getLong("fromid") != 0L) {
				// 逆有/逆有
				QFilter qfilterid = new QFilter("id", "=", lockRate.getLong("fromid"));
				// Same as the new-row case: 1 / (product of both referenced values), 0 if either
				// is zero.
				DynamicObject fromObj = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid});
				QFilter qfilterid2 = new QFilter("id", "=", lockRate2.getLong("fromid"));
				DynamicObject fromObj2 = QueryServiceHelper.queryOne("eb_exchagerate", getSelectFields(), new QFilter[]{qfilterid2});
				Stream.of(rateColumns).forEach(rate ->
						oldRate.set(rate,
								(fromObj.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0 ||
										fromObj2.getBigDecimal(rate).compareTo(BigDecimal.ZERO) == 0) ?
										BigDecimal.ZERO :
										BigDecimal.ONE.divide(
												fromObj.getBigDecimal(rate).multiply(fromObj2.getBigDecimal(rate)),
												precision,
												RoundingMode.HALF_UP
										))
				);

			}
			// The modified oldRate is returned unsaved; the caller saves it.
			return oldRate;
		}
	}

	/**
	 * 创建中间币多条汇率过滤条件
	 *
	 * @param modelid
	 * @param scenarioid
	 * @param yearid
	 * @param periodid
	 * @param orgRateId
	 * @param srcCurrencyNum
	 * @param cvtCurrencyNum
	 * @return
	 */
	private static QFilter[] createRateExtFilter(long modelid, long scenarioid, long yearid, long periodid, long orgRateId, String srcCurrencyNum, String cvtCurrencyNum) {
		// Builds one AND-chained filter over model, scenario, year, period and scheme entity.
		QFilter qfilter = new QFilter("model", "=", modelid);
		qfilter.and("scene", "=", scenarioid);
		qfilter.and("fy", "=", yearid);
		qfilter.and("period", "=", periodid);
		qfilter.and("entity", "=", orgRateId);
		// A null currency is left out of the filter, so it matches any source or target currency.
		if (srcCurrencyNum != null) {
			qfilter.and("source.number", "=", srcCurrencyNum);
		}
		if (cvtCurrencyNum != null) {
			qfilter.and("target.number", "=", cvtCurrencyNum);
		}
		// The chained conditions end up in the returned array.
		return qfilter.toArray();
	}

	/**
	 * @return
	 */
	private static String getTriangleSelectFields() {
		// Triangle queries alias the currency names and numbers (sourcename, targetname) used for
		// the triangle text, and keep the source and target references that getMediumNum reads;
		// the rate columns match rateColumns, plus fromid and precision.
		return "id,source,target,target.number as targetnumber,target.name as targetname," +
				"source.number as sourcenumber,source.name as sourcename,source.priority as priority,entity,model," +
				"scene,fy,period" +
				",beginyear,periodend,triangle,average,userdefine,boyaveragerate,boyuserdefinedrate," +
				"fromid,precision,userdefinedrate1,userdefinedrate2,userdefinedrate3,userdefinedrate4," +
				"userdefinedrate5,userdefinedrate6,userdefinedrate7,userdefinedrate8,userdefinedrate9,userdefinedrate10" +
				",boyuserdefinedrate1,boyuserdefinedrate2,boyuserdefinedrate3,boyuserdefinedrate4,boyuserdefinedrate5," +
				"boyuserdefinedrate6,boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9,boyuserdefinedrate10";
	}
}
