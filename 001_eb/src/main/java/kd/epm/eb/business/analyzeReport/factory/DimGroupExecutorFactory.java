/*
 * Builds a dimension-group executor from a stored dimension-group object: a member-based executor
 * for the NUMBER type, a formula executor otherwise. For member groups the steps run in a fixed
 * order. First, selectDimGroupParam fills a member-number slot per dataset dimension and records
 * which dimensions are parameters or functions. Next, parserPeriod resolves the period slot from
 * the page member and any period-parameter offset. Finally, parserDimGroup picks the executor
 * class from the applicable object. Along the way the shared dimMemberNums map collects, per
 * dataset, the member numbers that data loading will need, and formula groups add their referenced
 * group ids to formulaDimGroupIds.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.DimGroupBgRateExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupFormulaExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodDivExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DimGroupExecutorFactory {

	/**
	 * Carries the resolved period member number, and the parameter offset already applied to it,
	 * from parserPeriod to parserDimGroup.
	 */
	private static class PeriodInfo{
		private String sourcePeriod;
		private int offset;
		
		public PeriodInfo(String sourcePeriod, int offset) {
			super();
			this.sourcePeriod = sourcePeriod;
			this.offset = offset;
		}
		
	}

	/**
	 * 解析流程
	 * 1、替换变量、单据标识
	 * 2、匹配业务模型期间 -- 匹配多模型期间  page的数据格式不确定 需要单独处理
	 * 3、匹配特征类型
	 * 4、vlaue > function > param 优先级获取
	 */
	public static IDimGroupExecutor parserAndSelParam(DynamicObject obj, IModelCacheHelper modelCacheHelper,
			Map<Long, Map<String, Set<String>>> dimMemberNums, VarParams varParams, Set<Long> formulaDimGroupIds) {
		// 1、成员为指标、参数维度
		String groupType = obj.getString("dimgrouptype");
		DimGroupTypeEnum dimGroupType = DimGroupTypeEnum.getDimGroupEnumByIndex(groupType);
		// Member-based groups build a MembersKey over all dataset dimensions; every other group
		// type is handled as a formula.
		if (DimGroupTypeEnum.NUMBER == dimGroupType) {
			// 适用对象
			String suitType = obj.getString("suitobject");
			String dataFormat = obj.getString("dataformat");
			Long datasetId = obj.getLong("dataset.id");
			int digit = obj.getInt("digit");
			String unit = obj.getString("unit");
            String dataType = obj.getString("metricdatatype");
			// 兼容非当前版本模型
			if (StringUtils.isEmpty(dataType)) { // 不为空指标类型还是当前版本的字段
				dataType = obj.getString("metric.datatype");
			}
			// Dimension positions are 1-based, so memberNums has a spare slot at 0 that is never
			// written. With three dimensions the indexes are 1..3 and the array length is 4.
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
			Map<String, Integer> dimIndex = new HashMap<>(dimensionList.size());
			int index = 0;
			for (Dimension dim : dimensionList) {
				dimIndex.put(dim.getNumber(), ++index);
			}
			String[] memberNums = new String[dimIndex.size() + 1];
			Map<String, Integer> functionDimIndex = new HashMap<>(16);
			
			Map<String, Integer> paramDimIndex = new HashMap<>(16);
			// The per-dataset map is created once and reused, so repeated calls for groups on the
			// same dataset merge their member numbers.
			Map<String, Set<String>> dimMembers = dimMemberNums
					.computeIfAbsent(datasetId, k -> new HashMap<>(16));
			
			// 1、替换变量、单据标识
			selectDimGroupParam(memberNums, dimIndex, obj, functionDimIndex, paramDimIndex, dimMembers,varParams.getMemberVarInfoMap());
			
			// 2、解析排序期间 期间轴默认为参数
			PeriodInfo periodInfo = parserPeriod(varParams.getPageDimMembers(), memberNums, dimIndex, paramDimIndex, varParams.getModelId());
			
			// 3、解析适用对象
			DimGroupExecutor executor = parserDimGroup(periodInfo, suitType, modelCacheHelper, dimMembers, dimIndex);
			// The function and parameter index maps tell the executor which slots are supplied as
			// functions or parameters rather than fixed members. The key itself wraps the filled
			// memberNums array.
			executor.setFunctionDimIndex(functionDimIndex);
			executor.setParamDimIndex(paramDimIndex);
			executor.setMembersKey(new MembersKey(memberNums));
			executor.setDatasetId(datasetId);
			executor.setSuitObject(suitType);
			DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(DataFormatTypeEnum
					.getDataFormatTypeEnumByIndex(dataFormat), digit);
			// The unit is applied only for currency metrics, with 0 given to Convert.toInt as the
			// default.
			if(MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)) {
				dimGroupDataFormat.setUnit(Convert.toInt(unit, 0));
			}
			executor.setMetricDataType(MetricDataTypeEnum.getByIndex(dataType));
			executor.setDimGroupDataFormat(dimGroupDataFormat);
			return executor;
		} else {
			// Formula groups read their unit from unit_formula and always apply it, unlike the
			// currency-only rule in the member branch.
			String formulaString = obj.getString("formula");
			long modelId = obj.getLong("model.id");
			long bizModelId = obj.getLong("bizmodel.id");
			String dataFormat = obj.getString("dataformat");
			int digit = obj.getInt("digit");
			String unit = obj.getString("unit_formula");
			String name = obj.getString("name");
			DimGroupFormulaExecutor executor = new DimGroupFormulaExecutor();
			DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(Convert.toInt(unit, 0), 
				DataFormatTypeEnum.getDataFormatTypeEnumByIndex(dataFormat), digit);
			executor.setDimGroupDataFormat(dimGroupDataFormat);
			executor.setFormulaName(name);
			// 加载公式
			FormulaCheckResult formulaCheckResult = AnalyseReportUtil.getInstance().parseToFormulaNode(formulaString, modelId,
					bizModelId, false);
			// Referenced group ids are stored on the executor and also added to the caller's set,
			// so the caller accumulates every group that formulas depend on across calls.
			executor.setFormulaNode(formulaCheckResult.getFormulaNode());
			List<Long> relateDimGroups = formulaCheckResult.getRelateDimGroups();
			executor.setRefDimGroupIds(relateDimGroups);
			formulaDimGroupIds.addAll(relateDimGroups);
			return executor;
		}
	}

	/**
	 * Account and Metric slots are written directly from the group's own fields, so the dataset
	 * must contain both dimensions. If dimIndex.get returned null there, unboxing it as an array
	 * index would fail. Member entry rows for dimensions outside the dataset are skipped.
	 */
	private static void selectDimGroupParam(String[] memberNums, Map<String, Integer> dimIndex, DynamicObject obj,
			Map<String, Integer> functionDimIndex, Map<String, Integer> paramDimIndex,
			Map<String, Set<String>> dimMembers, Map<String, String> varInfoMap) {
		String accountNum = obj.getString("account.number");
		String metricNum = obj.getString("metric.number");
		memberNums[dimIndex.get(SysDimensionEnum.Account.getNumber())] = accountNum;
		memberNums[dimIndex.get(SysDimensionEnum.Metric.getNumber())] = metricNum;
		dimMembers.computeIfAbsent(SysDimensionEnum.Account.getNumber(), k -> new HashSet<>(16))
				.add(accountNum);
		dimMembers.computeIfAbsent(SysDimensionEnum.Metric.getNumber(), k -> new HashSet<>(16))
				.add(metricNum);
		obj.getDynamicObjectCollection("memberentry").forEach(row -> {
			String dimNum = row.getString("dimension.number");
			String membType = row.getString("dimmembertype");
			DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(membType);
			Integer index = dimIndex.get(dimNum);
			if (index != null) {
				if (DimMemberTypeEnum.MEMBER == dimMemberType) {
					String membNum = row.getString("member.number");
					String memberclasstype = row.getString("memberclasstype");
					// A period-variable member holds a variable key, which is replaced by its
					// value from varInfoMap. A missing mapping leaves the slot null and adds
					// nothing to dimMembers.
					if("eb_periodvariable".equals(memberclasstype)){
						membNum = varInfoMap.get(membNum);
					}
					memberNums[index] = membNum;
					if (StringUtils.isNotEmpty(membNum)) {
						dimMembers.computeIfAbsent(dimNum, k -> new HashSet<>(16))
								.add(membNum);
					}
				} else if (DimMemberTypeEnum.PARAM == dimMemberType) {
					// Only for the budget period is the parameter id parked in the slot, so that
					// parserPeriod can load the parameter's offset; other parameter slots stay
					// null.
					String idStr = row.getString("member.id");
					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
						memberNums[index] = idStr;
					}
					paramDimIndex.put(dimNum, index);
				} else if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
					// Function dimensions only record their index, and their slot stays null.
					functionDimIndex.put(dimNum, index);
				}
			}
		});
	}

	/**
	 * Returns offset 0 unless the period is a parameter with a stored offset. In the fixed-member
	 * case the budget period must be in dimIndex.
	 */
	private static PeriodInfo parserPeriod(Map<String, String> pageMemberNums, String[] memberNums,
			Map<String, Integer> dimIndex, Map<String, Integer> paramDimIndex, Long modelId) {
		String srcPeriod = null;
		Integer periodIndex = paramDimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
		String paramIdStr;
		int periodOffset = 0;
		// 1、排序期间为特征时 获取page传递的期间成员
		if (periodIndex == null) {
			// For a fixed period, the member number written by selectDimGroupParam is used as is.
			periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
			srcPeriod = memberNums[periodIndex];
		} else {
			// For a parameter period, start from the page's period member and shift it by the
			// parameter's offset. For example, an offset of -1 turns the page period into
			// getOff(page, -1) and returns -1 as the offset.
			srcPeriod = pageMemberNums.get(SysDimensionEnum.BudgetPeriod.getNumber());
			// 获取期间参数
			paramIdStr = memberNums[periodIndex];
			if (StringUtils.isNotEmpty(paramIdStr)) {
				DynamicObject paramObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(paramIdStr),
						VariableTypeEnum.Parameter.getMetadata(), "offset,name");
				if (paramObj == null) {
					throw new KDBizException(ResManager.loadResFormat("获取期间偏移量失败：%1", "DimGroupExecutorFactory_1", "epm-eb-business",
							paramIdStr));
				} else {
					periodOffset = paramObj.getInt("offset");
					String offsetPeriod = TemplateVarCommonUtil.getOff(srcPeriod, periodOffset, modelId);
					// A null result, or the string error in any case, means the shifted period
					// falls outside the model's budget periods. This is reported with the
					// parameter name, the source period and the offset.
					if (offsetPeriod == null || offsetPeriod.equalsIgnoreCase("error")) {
						throw new KDBizException(ResManager.loadResFormat("期间变量【%1】选择的期间值【%2】偏移【%3】后的期间值不在当前体系的预算期间内，请调整。",
                                "DimGroupExecutorFactory_2", "epm-eb-business",paramObj.getString("name"),srcPeriod,periodOffset));
					}else {
						srcPeriod = offsetPeriod;
					}
				}
			}
			// The slot is overwritten with the resolved period, replacing the parameter id. When
			// there is no parameter id, it gets the unshifted page period.
			memberNums[periodIndex] = srcPeriod;
		}
		return new PeriodInfo(srcPeriod, periodOffset);
	}

	/**
	 * Chooses the executor from the applicable object and registers the periods and data types
	 * that the chosen comparison will read.
	 */
	private static DimGroupExecutor parserDimGroup(PeriodInfo periodInfo, String suitType,
            IModelCacheHelper modelCacheHelper,
			Map<String, Set<String>> dimMemberNums, Map<String, Integer> dimIndex) {
		Integer periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
		// 是否需要替换期间 比如同环比等 
		String srcPeriod = periodInfo.sourcePeriod;
		int periodOffset = periodInfo.offset;
		DimGroupExecutor executor = null;;
		// 适用维表对象
		String refPeriod = null;
		ApplicableObjectEnum applyEnum = ApplicableObjectEnum.getEnumByIndex(suitType);
		// 同环比获取对应的的期间成员
		if (ApplicableObjectEnum.YoyGrowth == applyEnum || ApplicableObjectEnum.YearOnYear == applyEnum) {
			refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod, modelCacheHelper, false);
			executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.YoyGrowth == applyEnum, false,
					periodOffset);
		} else if (ApplicableObjectEnum.RingGrowth == applyEnum || ApplicableObjectEnum.Ring == applyEnum) {
			refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod,modelCacheHelper, true);
			executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.RingGrowth == applyEnum, true,
					periodOffset);
		} else if (ApplicableObjectEnum.BudgetExeGrowth == applyEnum) { // 预执比 数据类型为实际与预算
			// The budget-execution ratio needs both Actual and Budget data-type members loaded,
			// and its executor works on the DataType slot.
			Set<String> dataSetNums = dimMemberNums.computeIfAbsent(SysDimensionEnum.DataType.getNumber(),
					k -> new HashSet<>(16));
			dataSetNums.add("Actual");
			dataSetNums.add("Budget");
			executor = new DimGroupBgRateExecutor(dimIndex.get(SysDimensionEnum.DataType.getNumber()));
		}
		// Only the comparison kinds set refPeriod. The source period is added in every case, even
		// when it is null.
		if (refPeriod != null) {
			dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), k -> new HashSet<>(16))
					.add(refPeriod);
		}
		// 数据加载支持
		dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), k -> new HashSet<>(16))
				.add(srcPeriod);

		// When no applicable object matched, a nonzero parameter offset selects the
		// period-shifting executor; otherwise a plain executor is used.
		if (executor == null) {
			if (periodOffset != 0) {
				executor = new DimGroupPeriodExecutor(periodIndex,periodOffset);
			} else {
				executor = new DimGroupExecutor();
			}
		}
		return executor;
	}
	
}
