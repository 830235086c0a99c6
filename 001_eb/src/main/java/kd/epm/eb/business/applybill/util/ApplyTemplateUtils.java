/*
 * Static helpers that turn an apply-bill template's column configuration into grid metadata and
 * move entry rows between the database and that grid. A template's JSON config is parsed into a
 * ColumnList, and any variable dimension members in it are resolved in place against the model
 * cache. The columns are then classified (dimension, rate, currency, detail), and rate and
 * currency handling rewrites or widens their formulas. The same columns drive createEntryAp and
 * registEntryDynamicProps to build the entry layout and data properties, and initControl to supply
 * edit controls. The SQL helpers read rows into Object arrays laid out as
 * ApplyBillConstant.fixEntityTableKey followed by the configured columns, and getColumnIndexMap,
 * filterDataByOrg and qFlterNoDetailRecord index into those arrays.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.VarException;

public class ApplyTemplateUtils {
	
	private final static Log log = LogFactory.getLog(ApplyTemplateUtils.class);
	
	/**
	 * Keys into ColumnList.getEntityinfomap(): this one gives the main entry table name, read by
	 * convertToBaseConfig and getTempEntryTable.
	 */
	private final static String KEY_MAINENTRYENTITY="mainentryentity";
	
	/**
	 * Key into the same entity-info map for the business entry table, read only by
	 * getTempEntryTable.
	 */
	private final static String KEY_BIZMAINENTRYENTITY="bizentryentity";
	
	/**
	 * Column keys that start with this prefix share one fixed database column instead of "f"+key.
	 * The FIELDSQL_ form, which includes the leading f, is selected directly by both
	 * setEntryEntiryDefaultValue methods. The FIELDSQL_…1 form, without the f, is what
	 * dealSpColumnKey returns, and its callers prepend the f. The detail-ID and
	 * business-plan-detail constants below follow the same three-way pattern.
	 */
	public static String FIELD_COMBINEDIMENSION = "e_combinedimension";

	public static String FIELDSQL_COMBINEDIMENSION="fcombinedimension";

	public static String FIELDSQL_COMBINEDIMENSION1 = "combinedimension";
	
	public static String FIELD_DETAILID = "e_detailid";

	public static String FIELDSQL_DETAILID="fdetailid";

	public static String FIELDSQL_DETAILID1 = "detailid";

	public static String FIELD_BUSPLANDETAIL ="h_busplandetail";

	public static String FIELDSQL_BUSPLANDETAIL="fbusplandetail";

	public static String FIELDSQL_BUSPLANDETAIL1 = "busplandetail";

	public static String FIELD_REJECT_STATUS = "h_rejectstatus";

	/**
	 * Loads the template from the cache with only the three properties that
	 * getEntrycfgByApplyTemplate reads, then delegates to it. Any other template property is
	 * absent on the returned object.
	 */
	public static ColumnList getEntrycfgByApplyTemplateID(Long templateid) {
		
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateid,"eb_applytemplate","id,number,entrycfgjson_tag");
		
		return getEntrycfgByApplyTemplate(template);
	}

	/**
	 * Parses the template's entrycfgjson_tag into a ColumnList. A null or empty tag raises
	 * KDBizException quoting the template number, so callers such as getTempEntryTable fail for
	 * the whole batch if one template has no entry configuration.
	 */
	public static ColumnList getEntrycfgByApplyTemplate(DynamicObject template) {
		
		String entrycfgjson_tag = (String) template.get("entrycfgjson_tag");
		String number = template.getString("number");
		
		if(StringUtils.isEmpty(entrycfgjson_tag)){
			throw new KDBizException(ResManager.loadResFormat("模板[(%1)]没有分录配置信息,请检查", "ApplyTemplateUtils_0", "epm-eb-common", number));
		}
		
		return SerializationUtils.fromJsonString(entrycfgjson_tag, ColumnList.class);
	}
	
	/**
	 * 获取变量值
	 *
	 */
	public static void changeVarOnColumn(ColumnList columnList, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting) {
		Collection<BaseColumn> columns = columnList.getColumns();

		// Without a variable-setting map or a model cache there is nothing to resolve against, so
		// the columns keep their configured values. Resolution mutates the column objects in
		// place, and nothing is returned.
		if(allDimVarSetting == null || modelCacheHelper == null){
			return;
		}

		// Dimension columns resolve their member ranges against the column's own dimension number.
		// Measure and calculate columns resolve each data-map entry against that entry's own
		// dimension number. All other column types are left alone.
		columns.forEach(col -> {
			if(col instanceof DimensionColumn){
				String dimNum = ((DimensionColumn) col).getDimNumber();
				List<DimensionMemberRange> dimensionMemberRanges = ((DimensionColumn) col).getDimensionMemberRanges();
				changeVar4Column(dimensionMemberRanges,modelCacheHelper,allDimVarSetting,dimNum);
			}else if(col instanceof MeasureColumn){
				List<DataMapDimension> dataMapDimensions = ((MeasureColumn) col).getDataMapDimensions();
				changeVar4Column(dataMapDimensions,modelCacheHelper,allDimVarSetting);
			} else if(col instanceof CalculateColumn){
				List<DataMapDimension> dataMapDimensions = ((CalculateColumn) col).getDataMapDimensions();
				changeVar4Column(dataMapDimensions,modelCacheHelper,allDimVarSetting);
			}
		});
	}

	/**
	 * Overwrites the remembered member ID and member number of every data-map entry flagged as a
	 * variable with the real member found by changeVar. Entries not flagged as variables are
	 * untouched. An unresolvable variable propagates the VarException and leaves the entries
	 * processed so far already rewritten.
	 */
	private static void changeVar4Column(List<DataMapDimension> dataMapDimensions, IModelCacheHelper modelCacheHelper
			, Map<String, Map<String, String>> allDimVarSetting) {
		if(allDimVarSetting != null){// 处理维度值的变量
			dataMapDimensions.forEach(dimInfo -> {
				if(dimInfo.isVar()){
					changeVar(modelCacheHelper,dimInfo.getMembNum(),allDimVarSetting,dimInfo.getDimNum(),member -> {
						dimInfo.setDimensionRememberId(member.getId());
						dimInfo.setMembNum(member.getNumber());
					});

				}
			});
		}
	}

	/**
	 * Same resolution for dimension member ranges. A null range list is a no-op. Each variable
	 * range gets the member's ID (stored as a string), name and number, all looked up in the
	 * dimension passed by the caller.
	 */
	private static void changeVar4Column(List<DimensionMemberRange> dimensionMemberRanges,
										 IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting, String dimNumber) {
		if(dimensionMemberRanges == null){
			return;
		}

		if(allDimVarSetting != null){
			dimensionMemberRanges.forEach(dimMembRange -> {
				if(dimMembRange.isVar()){
					changeVar(modelCacheHelper,dimMembRange.getNumber(),allDimVarSetting,dimNumber,member -> {
						dimMembRange.setId(member.getId().toString());
						dimMembRange.setName(member.getName());
						dimMembRange.setNumber(member.getNumber());
					});
				}
			});
		}
	}

	/**
	 * 取变量值
	 * @param modelCacheHelper 缓存helper
	 * @param varNum 变量编码
	 * @param allDimVarSetting 维度变量设置
	 * @param dimNum 维度编码
	 * @param memberConsumer 成员回调
	 */
	public static void changeVar(IModelCacheHelper modelCacheHelper,String varNum, Map<String, Map<String, String>> allDimVarSetting
			,String dimNum,Consumer<Member> memberConsumer){
		// Looks up the variable-to-member settings for this dimension. A dimension with no
		// settings at all raises VarException before any lookup.
		Map<String, String> varMapDimMembs = allDimVarSetting.get(dimNum);
		if(varMapDimMembs == null){
			throw new VarException(ResManager.loadResFormat("维度%1下的变量值未设置", "ApplyTemplateUtils_1","epm-eb-business",dimNum));
		}
		// ReportVarUtil turns the variable number into a member number using the model ID and this
		// dimension's settings. That number is then looked up in the model cache. The consumer
		// runs only when a member is found; otherwise VarException names both the dimension and
		// the variable.
		String readlMemb = ReportVarUtil.getVarValueNoError(modelCacheHelper.getModelobj().getId(),
				varNum,varMapDimMembs,dimNum);
		Member member = modelCacheHelper.getMember(dimNum, readlMemb);
		if(member != null){
			memberConsumer.accept(member);
		}else{
			throw new VarException(ResManager.loadResFormat("维度%1下的变量%2值未设置或不存在", "ApplyTemplateUtils_2","epm-eb-business",dimNum,varNum));
		}
	}


	/**
	 * 通过列配置获取到只存储在维度字段中的列
	 */
	public static List<String> getDimKeyList(List<BaseColumn> columns){
		// Collects, in column order, the keys of plain and relation dimension columns.
		// getOrgOrAccountColumnKey and filterDataByOrg use this list as dimKeyList.
		List<String> dimKeyList = new ArrayList<>();
		for (BaseColumn column : columns) {
			if(column instanceof DimensionColumn || column instanceof RelationDimensionColumn){
				dimKeyList.add(column.getKey());
			}
		}
		return dimKeyList;
	}

	/**
	 * 获取维度,由于存在关联维度的问题,因此这里不排重
	 */
	public static List<String> getRowDimNumList(List<BaseColumn> columns,IModelCacheHelper modelCacheHelper){
		List<String> result = new ArrayList<>();
		for (BaseColumn column : columns) {
			Long dimId = null;
			if(column instanceof DimensionColumn){
				dimId = ((DimensionColumn) column).getDimensionId();
			}else if(column instanceof RelationDimensionColumn){
				dimId = ((RelationDimensionColumn) column).getDimensionId();
			}
			// An ID of 0 is treated the same as null, meaning no dimension. IDs missing from the
			// model cache are skipped silently, so the result can be shorter than the number of
			// dimension columns.
			if(dimId != null && !dimId.equals(0L)){
				Dimension dimension = modelCacheHelper.getDimension(dimId);
				if(dimension != null)
					result.add(dimension.getNumber());
			}
		}
		return result;
	}

	/**
	 * Returns the first column whose key is in dimKeyList and whose base entity is the Account
	 * member tree when needAccountKey is true, or the Entity member tree when it is false. Returns
	 * null if no column qualifies. For example, with columns [org, acct] both in dimKeyList, false
	 * returns org and true returns acct.
	 */
	public static String getOrgOrAccountColumnKey(Collection<BaseColumn> columns,
												  List<String> dimKeyList,boolean needAccountKey){
		for (BaseColumn coll:columns) {
			String key = coll.getKey();
			if(dimKeyList.contains(coll.getKey()) && SysDimensionEnum.Account.getMemberTreemodel().equals(coll.getBaseEntityId())
					&& needAccountKey ){// 科目
				return key;
			}else if(dimKeyList.contains(coll.getKey()) && SysDimensionEnum.Entity.getMemberTreemodel().equals(coll.getBaseEntityId())
					&& !needAccountKey){// 组织
				return key;
			}
		}
		return null;
	}

	/**
	 * 获取比率列，并且把公式中引用比率列的成员替换为乘以 0.01 后参与运算
	 * @param columnList 所有列
	 * @return 比率列
	 */
	public static Set<String> getRateColumnAndUpFormula(List<BaseColumn> columnList, Long modelId){
		// 记录比率类指标KEY
		Set<String> rateMetricColumn = selectMetricColumn(columnList,modelId, MetricDataTypeEnum.RATE);

		// Formulas are rewritten in place and are not checked for an existing factor, so each call
		// appends another *0.01 to every reference to a rate column.
		updateFormlaPercent(rateMetricColumn, columnList);
		return rateMetricColumn;
	}


	/**
	 * Only number and calculate columns carry formulas here. An empty rate set returns without
	 * touching anything.
	 */
	public static void updateFormlaPercent(Set<String> rateMetricColumn, List<BaseColumn> columnList){
		if(!rateMetricColumn.isEmpty()) {
			for (BaseColumn column : columnList) {
				if(column instanceof NumberColumn){
					String formula = ((NumberColumn) column).getFormula();
					formula = setPercent(formula, rateMetricColumn);
					((NumberColumn) column).setFormula(formula);
				}else if(column instanceof CalculateColumn){
					String formula = ((CalculateColumn) column).getFormula();
					formula = setPercent(formula, rateMetricColumn);
					((CalculateColumn)column).setFormula(formula);
				}
			}
		}
	}

	/**
	 * Each quoted bracket reference to a rate column gets *0.01 appended. For example, with the
	 * set {r1}, the formula ["r1"]+["amt"] becomes ["r1"]*0.01+["amt"]. An unquoted [r1] does not
	 * match and stays as it is. A null or empty formula is returned unchanged.
	 */
	private static String setPercent(String formula, Set<String> rateMetricColumn) {
		if(StringUtils.isNotEmpty(formula)){
			for(String rateMetricColumnKey : rateMetricColumn){
				String str = "[\"" + rateMetricColumnKey + "\"]";
				formula = formula.replace(str,str + "*0.01");
			}
		}
		return formula;
	}

	/**
	 * Returns the keys of measure and calculate columns that map the Metric dimension to a member
	 * whose data type equals metricType's index. Members missing from the cache are ignored. A
	 * column is added at most once even if several of its entries match, because the result is a
	 * set.
	 */
	public static Set<String> selectMetricColumn(Collection<BaseColumn> columns, Long modelId
			, MetricDataTypeEnum metricType){
		IModelCacheHelper  modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());

		Set<String> result = new HashSet<>(16);
		for(BaseColumn column : columns){
			List<DataMapDimension> dataMapDimensions = null;
			if(column instanceof MeasureColumn){
				MeasureColumn measureColumn = (MeasureColumn)column;
				dataMapDimensions = measureColumn.getDataMapDimensions();
			}else if(column instanceof CalculateColumn){
				CalculateColumn calculateColumn = (CalculateColumn)column;
				dataMapDimensions = calculateColumn.getDataMapDimensions();
			}
			if(dataMapDimensions != null){
				for(DataMapDimension dataMapDimension : dataMapDimensions){
					// Compared as primitive long values, so boxed IDs match by value rather than
					// by reference.
					if(dataMapDimension.getDimensionId() == metricDim.getId().longValue()){
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber()
								, Long.valueOf(dataMapDimension.getDimensionRememberId()));
						if(member != null && metricType.getIndex().equals(member.getDatatype())){
							result.add(column.getKey());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取数据列+维度成员选择明细成员/方案的列 中选择数据列
	 *
	 * @param columns 要判断的列
	 * @param modelId 模型ID
	 * @return 满足要求的成员列的KEY
	 */
	public static Set<String> getDetailAtColumnKeys(Collection<BaseColumn> columns,Long modelId){

		// If the model has no audit-trail dimension the result stays empty. Only measure columns
		// are examined.
		Set<String> result = new HashSet<>(16);
		IModelCacheHelper  modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Dimension auditDim = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());

		if(auditDim != null){
			for(BaseColumn column : columns){
				if(column instanceof MeasureColumn){
					List<DataMapDimension> membs = ((MeasureColumn) column).getDataMapDimensions();
					// A measure column qualifies if it maps the audit-trail dimension to a leaf
					// member. It also qualifies if it does not map that dimension at all, which is
					// handled after the loop. A column whose audit-trail members are all non-leaf
					// or missing from the cache is left out.
					boolean hasAtDim = false;
					for(DataMapDimension m : membs){
						if(auditDim.getId().equals(m.getDimensionId())){
							Long membId = m.getDimensionRememberId();
							Member memberCache = auditDim.getMember(membId);
							hasAtDim = true;
							if(memberCache != null && memberCache.isLeaf()){
								result.add(column.getKey());
								break;
							}
						}
					}
					if(!hasAtDim){
						result.add(column.getKey());
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取元币列的key集合
	 */
	public static Set<String> getCurrencyColumnKeys(Collection<BaseColumn> columns,Long modelId){
		// Starts from the currency-type metric columns and then widens the set in place with
		// number columns whose formulas reference any of them.
		Set<String> result = selectMetricColumn(columns,modelId, MetricDataTypeEnum.CURRENCY);
		getCurrencyColumnKeys(columns,result);
		return result;
	}

	/**
	 * Makes a single pass in collection order, adding each number column whose formula brackets
	 * name a column already in the set. For example, given A (currency), N1 = ["N2"]*2 and N2 =
	 * ["A"]+1 in that order, N2 is added but N1 is not, because N2 was not yet in the set when N1
	 * was checked. An empty starting set adds nothing.
	 */
	public static void getCurrencyColumnKeys(Collection<BaseColumn> columns, Set<String> metricCols){
		if(!metricCols.isEmpty()){
			for (BaseColumn column : columns) {
				if(column instanceof NumberColumn){
					NumberColumn numberColumn = (NumberColumn)column;
					String formula = numberColumn.getFormula();
					List<String> exprs = StringUtils.isEmpty(formula) ? new ArrayList<>() : getExprs(formula);
					if(!exprs.isEmpty() && !Collections.disjoint(metricCols,exprs)){
						metricCols.add(column.getKey());
					}
				}
			}
		}
	}

	/**
	 * 把字符串中的[]里的字符取出,多个[]返回多个
	 *
	 */
	public static List<String> getExprs(String formula){
		// Uses a non-greedy match, so each [...] yields one item, and double quotes inside the
		// brackets are removed. For example, ["a"]+["b"]*2 gives [a, b]. Duplicates are kept in
		// order of appearance.
		List<String> exprs = new ArrayList<>();
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(formula);
		while (m.find()) {
			String find = m.group(1).replaceAll("\"", "");
			exprs.add(find);
		}
		return exprs;
	}

	/**
	 * Maps each relation-dimension column key to the key of a column on the dimension it relates
	 * to. In the first pass, plain dimension columns always overwrite, while relation columns only
	 * fill a dimension that has no entry yet. So a plain dimension column wins whatever the order,
	 * the last such column wins among several, and otherwise the first relation column wins. If no
	 * column exists on the related dimension, the mapped value is null.
	 */
	public static Map<String, String> getRefDimKeyMap(List<BaseColumn> columns){
		Map<Long,String> dimKeyMap = new HashMap<>();
		Map<String, String> refDimKeyMap = new HashMap<>();
		for (BaseColumn column : columns) {
			if(column instanceof RelationDimensionColumn){
				Long dimId = ((RelationDimensionColumn) column).getDimensionId();
				if(!dimKeyMap.containsKey(dimId)){
					dimKeyMap.put(dimId, column.getKey());
				}
			}else if(column instanceof DimensionColumn){
				Long dimId = ((DimensionColumn) column).getDimensionId();
				dimKeyMap.put(dimId, column.getKey());
			}
		}

		for (BaseColumn column : columns) {
			if(column instanceof RelationDimensionColumn){
				Long dimId = ((RelationDimensionColumn) column).getRelationDimensionId();
				refDimKeyMap.put(column.getKey(),dimKeyMap.get(dimId));
			}
		}
		return refDimKeyMap;
	}

	/**
	 * 根据列的配置创建主和分录
	 */
	public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect, boolean isTemplate) {
		// Defaults to no member display property and to the order-and-filter value that
		// createEntryAp sets when setOrderAndFilter is false.
		return createEntryAp(entityNumber,collect,isTemplate,false,null);
	}

	public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect, boolean isTemplate, boolean setOrderAndFilter, MemberShowType memberShowType) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey(entityNumber);
		// 每页一万行
		entryAp.setPageRow(10000);
		// The flag is inverted: false stores 1 and true stores 0.
		if(!setOrderAndFilter){
			entryAp.setOrderAndFilter(1);
		}else{
			entryAp.setOrderAndFilter(0);
		}

		// The group map is local to this call, so only columns of the same entry can share a group
		// title. The visibility check runs after every field has been added because it needs each
		// group's complete item list.
		Map<String, EntryFieldGroupAp> entryGroups = new HashMap<>();
		addFieldAps(entryAp, entryGroups,collect, isTemplate, memberShowType);
		checkGroupFieldShow(entryGroups);
		// 序号显示
		entryAp.setShowSeq(true);
		return entryAp;
	}

	/**
	 * An empty visible string is how hidden is expressed throughout this class. A group whose
	 * items all have an empty visible string, or that has no items, is itself hidden.
	 */
	private static void checkGroupFieldShow(Map<String, EntryFieldGroupAp> entryGroups) {
		//检查分组是否全部的控件都被隐藏--全部隐藏则隐藏分组
		entryGroups.values().forEach(groupAp -> {
			boolean allItemHide = true;
			List<ControlAp<?>> items = groupAp.getItems();
			for (ControlAp item : items) {
				if(!item.getVisible().equals("")){
					 allItemHide = false;
					 break;
				 }
			}
			if(allItemHide){
				groupAp.setVisible("");
			}
		});
	}

	/**
	 * Adds the fields in collection order. The shared group map makes later columns with an
	 * already-seen group title join the group created by the first of them.
	 */
	public static void addFieldAps(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups, Collection<BaseColumn> collect, boolean isTemplate, MemberShowType memberShowType) {
		collect.forEach(e -> {
			addFieldAp(entryAp, entryGroups, e, isTemplate, memberShowType);
		});
	}

	/**
	 * Builds one entry field for the column's FieldTypeEnum. Types not handled here leave fieldAp
	 * null, so nothing is added and the runtime settings at the end are skipped. In template mode
	 * (isTemplate) every field is made non-mandatory and the runtime visibility, lock, freeze and
	 * style settings are not applied.
	 */
	public static void  addFieldAp(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups, BaseColumn columnInfo, boolean isTemplate, MemberShowType memberShowType) {
		String name = columnInfo.getTitle();
		String key = columnInfo.getKey();
		FieldTypeEnum type = columnInfo.getFieldtype();
		EntryFieldAp fieldAp = null;

		if(FieldTypeEnum.IntField == type){
			IntegerField integerField;
			fieldAp = createEntryFieldAp(key, name);
			integerField = new IntegerField();
			integerField.setId(key);
			integerField.setKey(key);
			integerField.setMustInput(columnInfo.getIsmustinput());

			if(isTemplate){// 模板类型的尽量不必录
				integerField.setMustInput(false);
			}
			fieldAp.setField(integerField);
			// Integer fields are added straight to the entry and never go through
			// addFieldApToEntryAp, so they are never placed in a column group.
			entryAp.getItems().add(fieldAp);

		} else if(FieldTypeEnum.NumberField == type){
			DecimalField decimalField;
			fieldAp = createEntryFieldAp(key, name);
			decimalField = new DecimalField();
			decimalField.setId(key);
			decimalField.setKey(key);
			decimalField.setZeroShow(true);
			decimalField.setMustInput(columnInfo.getIsmustinput());
			if(isTemplate){// 模板类型的尽量不必录
				decimalField.setMustInput(false);
			}
			// The column's scale is paired with a fixed precision of 17.
			decimalField.setScale(columnInfo.getScale());
			decimalField.setPrecision(17);
			fieldAp.setField(decimalField);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		} else if(FieldTypeEnum.TextField == type){
			TextField field;
			fieldAp = createEntryFieldAp(key, name);
			field = new TextField();
			field.setId(key);
			field.setKey(key);
			field.setMustInput(columnInfo.getIsmustinput());
			if(isTemplate){// 模板类型的尽量不必录
				field.setMustInput(false);
			}
			if(columnInfo instanceof TextColumn){
				TextColumn textColumn = (TextColumn)columnInfo;
				field.setMaxLength(textColumn.getMaxLength());
				field.setEditStyle(textColumn.getEditStyle());
				fieldAp.setHyperlink(textColumn.isHyperLink());
				// This hiding comes from the text column's own base visibility and applies in
				// template mode too, unlike the isFinalVisible check further down.
				if(!textColumn.isBaseVisible()){//隐藏的列
					fieldAp.setVisible("");
				}
			}
			field.setMaxLength(500);
			fieldAp.setField(field);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		} else if(FieldTypeEnum.BaseDataField == type){
			fieldAp = createEntryFieldAp(key, name);
			// 分录不要显示快速新增
			fieldAp.setQuickAddNew(false);
			BasedataField field = new BasedataField();

			field.setMustInput(columnInfo.getIsmustinput());

			if(isTemplate){// 模板类型的尽量不必录
				field.setMustInput(false);
			}
			field.setKey(key);
			field.setId(key);
			fieldAp.setField(field);
			field.setViewDetail(false);
			// The display property is overridden only when a member show type with a non-empty
			// property is supplied; otherwise the field's default is kept.
			if(memberShowType != null && StringUtils.isNotEmpty(memberShowType.getProp())){
				field.setDisplayProp(memberShowType.getProp());
			}
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		} else if(FieldTypeEnum.Boolean == type){
			// Built by hand rather than with createEntryFieldAp. It sets a label direction, and
			// the checkbox gets no must-input setting.
			fieldAp = new EntryFieldAp();
			fieldAp.setName(new LocaleString(name));
			fieldAp.setKey(key);
			fieldAp.setLabelDirection("true");
			fieldAp.setId(key);
			fieldAp.setFireUpdEvt(true);
			CheckBoxField checkbox = new CheckBoxField();
			checkbox.setId(key);
			checkbox.setKey(key);
			fieldAp.setField(checkbox);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		}else if(FieldTypeEnum.Date == type){
			fieldAp = createEntryFieldAp(key, name);
			fieldAp.setFireUpdEvt(true);	
			DateField dateTimeField = new DateField();
			dateTimeField.setId(key);
			dateTimeField.setKey(key);
			dateTimeField.setMustInput(columnInfo.getIsmustinput());
			if(isTemplate){// 模板类型的尽量不必录
				dateTimeField.setMustInput(false);
			}
			fieldAp.setField(dateTimeField);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		}else if(FieldTypeEnum.EnumField == type){
			ComboField combo;
			fieldAp = createEntryFieldAp(key, name);
			combo = new ComboField();
			combo.setId(key);
			combo.setKey(key);
			combo.setMustInput(columnInfo.getIsmustinput());
			if(isTemplate){// 模板类型的尽量不必录
				combo.setMustInput(false);
			}
			combo.setEditable(false);
			// Combo items are numbered from 1 in enumdata order. A column that is not a
			// MeasureColumn gets an empty item list, and the combo is not editable in either case.
			List<ComboItem> list = new ArrayList<>(3);
			if(columnInfo instanceof MeasureColumn){
				MeasureColumn measureColumn = (MeasureColumn)columnInfo;
				List<kd.bos.form.field.ComboItem> enumdata = measureColumn.getEnumdata();
				for (int i = 0; i < enumdata.size(); i++) {
					kd.bos.form.field.ComboItem comboItem = enumdata.get(i);
					String value = comboItem.getValue();
					LocaleString caption = comboItem.getCaption();
					ComboItem item = new ComboItem(i + 1, caption, value);
					list.add(item);
				}
			}
			combo.setItems(list);
			fieldAp.setField(combo);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		}else if(FieldTypeEnum.DateTime == type){
			fieldAp = createEntryFieldAp(key, name);
			fieldAp.setFireUpdEvt(true);	
			DateTimeField dateTimeField = new DateTimeField();
			dateTimeField.setId(key);
			dateTimeField.setKey(key);
			dateTimeField.setMustInput(columnInfo.getIsmustinput());
			if(isTemplate){// 模板类型的尽量不必录
				dateTimeField.setMustInput(false);
			}
			fieldAp.setField(dateTimeField);
			addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
		}
		// Runtime settings: a column that is not finally visible is hidden, and a disabled column
		// is locked in the new, edit and view states. A present style then sets back colour and
		// hyperlink, replacing any hyperlink flag already taken from a TextColumn.
		if(!isTemplate && fieldAp != null){// 非模板时需要设置这些属性
			if(!columnInfo.isFinalVisible()){
				fieldAp.setVisible("");
			}
			if(!columnInfo.isEnable()){
				fieldAp.setLock("new,edit,view");
			}
			// 设置列是否冻结的属性
			fieldAp.setFreeze(columnInfo.isFreeze());
			// 设置列样式
			ColumnStyle style = columnInfo.getStyle();
			if(style != null){
				fieldAp.setBackColor(style.getBackColor());
				// 设置列是否支持超链接
				fieldAp.setHyperlink(style.isHyperlink());
			}
		}
	}

	/**
	 * 根据列的配置创建主和分录
	 */
	public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect) {
		// Non-template overload: must-input flags come from the columns and the runtime
		// visibility, lock and style settings are applied.
		return createEntryAp(entityNumber,collect,false);
	}

	private static void addFieldApToEntryAp(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups, BaseColumn columnInfo, String key, EntryFieldAp fieldAp) {
		// Columns are grouped by title. The first column with a given title creates a group keyed
		// by its own key plus "grpap", and that group is inserted into the entry at that position.
		// Later columns with the same title are appended to it. For example, a(Q1), b(no group),
		// c(Q1) produce entry items [a's group holding a and c, b]. A null group map disables
		// grouping entirely.
		if(entryGroups != null && StringUtils.isNotEmpty(columnInfo.getGrouptitle())){// 需要分组
			EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
			entryFieldGroupAp.setName(new LocaleString(columnInfo.getGrouptitle()));
			entryFieldGroupAp.setKey(key + "grpap");
			if(entryGroups.containsKey(columnInfo.getGrouptitle())){
				entryFieldGroupAp = entryGroups.get(columnInfo.getGrouptitle());
				entryFieldGroupAp.getItems().add(fieldAp);
			}else{
				entryFieldGroupAp.getItems().add(fieldAp);
				entryGroups.put(columnInfo.getGrouptitle(), entryFieldGroupAp);
				entryAp.getItems().add(entryFieldGroupAp);
			}
		}else{
			entryAp.getItems().add(fieldAp);
		}
	}

	/**
	 * 创建分录字段
	 */
	public static EntryFieldAp createEntryFieldAp(String key, String name) {
		EntryFieldAp fieldAp;
		fieldAp = new EntryFieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setFireUpdEvt(true);
		return fieldAp;
	}

	/**
	 *  初始化编辑控件
	 */
	public static boolean initControl(OnGetControlArgs e, String controlKey, String entityNumber, EntryGrid grid,
									  List<BaseColumn> currentColumnInfo){
		BaseColumn columnInfo = null;
		// 获取到当前的列信息
		for(BaseColumn column : currentColumnInfo){
			if(column.getKey().equals(controlKey)){
				columnInfo = column;
				break;
			}
		}
		if(columnInfo != null){
			FieldTypeEnum type = columnInfo.getFieldtype();
			initControl(e, controlKey,entityNumber, grid,type);
			return true;
		}
		return false;
	}

	/**
	 *  初始化编辑控件
	 */
	public static void initControl(OnGetControlArgs e, String controlKey, String entityNumber,
								   EntryGrid grid,FieldTypeEnum type){
		if(FieldTypeEnum.TextField == type){
			TextEdit textEdit = new TextEdit();
			textEdit.setKey(controlKey);
			textEdit.setView(grid.getView());
			textEdit.setEntryKey(entityNumber);
			e.setControl(textEdit);
		} else if(FieldTypeEnum.IntField == type){
			IntegerEdit integerEdit = new IntegerEdit();
			integerEdit.setKey(controlKey);
			integerEdit.setView(grid.getView());
			integerEdit.setEntryKey(entityNumber);
			e.setControl(integerEdit);
		} else if(FieldTypeEnum.NumberField == type){
			DecimalEdit decimaledit = new DecimalEdit();
			decimaledit.setKey(controlKey);
			decimaledit.setEntryKey(entityNumber);
			decimaledit.setFlatField(true);
			decimaledit.setView(grid.getView());
			decimaledit.setFieldKey(controlKey);
			decimaledit.setModel(grid.getModel());
			decimaledit.setSummary(1);
			decimaledit.setSensitiveInfo(true);
			e.setControl(decimaledit);
		} else if(FieldTypeEnum.BaseDataField == type){
			BasedataEdit bsEdit = new BasedataEdit();
			bsEdit.setKey(controlKey);
			bsEdit.setModel(grid.getModel());
			bsEdit.setView(grid.getView());
			bsEdit.setFieldKey(controlKey);
			bsEdit.setEntryKey(entityNumber);
			e.setControl(bsEdit);
		} else if(FieldTypeEnum.EnumField == type){
			ComboEdit comboEdit = new ComboEdit();
			comboEdit.setKey(controlKey);
			comboEdit.setModel(grid.getModel());
			comboEdit.setView(grid.getView());
			comboEdit.setFieldKey(controlKey);
			comboEdit.setEntryKey(entityNumber);
			e.setControl(comboEdit);
		} else if(FieldTypeEnum.Boolean == type){
			FieldEdit field = new FieldEdit();
			field.setKey(controlKey);
			field.setModel(grid.getModel());
			field.setView(grid.getView());
			field.setFieldKey(controlKey);
			field.setEntryKey(entityNumber);
			e.setControl(field);
		} else if(FieldTypeEnum.Date == type){
			DateEdit dateEdit = new DateEdit();
			dateEdit.setKey(controlKey);
			dateEdit.setModel(grid.getModel());
			dateEdit.setView(grid.getView());
			dateEdit.setFieldKey(controlKey);
			dateEdit.setEntryKey(entityNumber);
			e.setControl(dateEdit);
		}else if(FieldTypeEnum.DateTime == type){
			 DateTimeEdit dateEdit = new DateTimeEdit();
			 dateEdit.setKey(controlKey);
			 dateEdit.setModel(grid.getModel());
			 dateEdit.setView(grid.getView());
			 dateEdit.setFieldKey(controlKey);
			 dateEdit.setEntryKey(entityNumber);
			 e.setControl(dateEdit);
		}
	}

	/**返回身为公式的字列名称*/
	public static String validateKeyIsRefrence(String key, List<BaseColumn> columns,String columnCategory) {
		// Returns the title of the first number column, or failing that the first calculate
		// column, in the given category whose formula has a bracketed reference equal to key after
		// double quotes are removed. For example, key amt matches the formula ["amt"]*2. Returns
		// null when there is no such column or the column list is empty.
		String result = null;
		if(columns == null || columns.isEmpty()) {
			return result;
		}
		List<BaseColumn> numberColumns = columns.stream().filter(s-> s.getType()==ColumnEnum.NumberC && s.getCategory().equals(columnCategory))
            .collect(Collectors.toList());
		
		List<BaseColumn> calColumns = columns.stream().filter(s-> s.getType()==ColumnEnum.Cal && s.getCategory().equals(columnCategory))
				.collect(Collectors.toList());
		
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		// Number columns are always searched before calculate columns, so a number-column referrer
		// is reported even if a calculate column comes earlier in the list.
		if(numberColumns!=null && !numberColumns.isEmpty()) {
			for(BaseColumn baseColumn:numberColumns) {
				NumberColumn numberColumn = (NumberColumn)baseColumn;
				String formula = numberColumn.getFormula();
				if(StringUtils.isNotEmpty(formula)) {
					Matcher m = p.matcher(formula);
					while (m.find()) {
		                final String find = m.group(1).replaceAll("\"", "");
		                if(StringUtils.equals(find, key)) {
		                	return baseColumn.getTitle();
		                } 
					}
				}
			}
		}

		if(calColumns!=null && !calColumns.isEmpty()) {
			for(BaseColumn baseColumn : calColumns) {
				CalculateColumn calColumn = (CalculateColumn)baseColumn;
				String formula = calColumn.getFormula();
				if(StringUtils.isNotEmpty(formula)) {
					Matcher m = p.matcher(formula);
					while (m.find()) {
		                final String find = m.group(1).replaceAll("\"", "");
		                if(StringUtils.equals(find, key)) {
		                	return baseColumn.getTitle();
		                }
					}
				}
			}
		}
		return result;
	}
	
	/**返回为小计列的主列名称*/
	public static String validateKeyIsRefrenceSummary(String key, List<BaseColumn> columns) {
		String result = null;
		// Only entry-category ("e") columns of the calculate, number, measure and relation-value
		// types are examined. The first one in list order that is flagged as a summary and whose
		// hcolumnkey equals key supplies the returned title. An empty key returns null before any
		// scan.
		if(StringUtils.isEmpty(key)) {
			return null;
		}
		if(columns == null || columns.isEmpty()) {
			return result;
		}
		List<ColumnEnum> summaryColumnType = new ArrayList<ColumnEnum>();
		summaryColumnType.add(ColumnEnum.Cal);
		summaryColumnType.add(ColumnEnum.NumberC);
		summaryColumnType.add(ColumnEnum.Measure);
		summaryColumnType.add(ColumnEnum.RelationValue);
		List<BaseColumn> summaryColumns = columns.stream().filter(s-> summaryColumnType.contains(s.getType())&& s.getCategory().equals("e")).collect(Collectors.toList());
		if(summaryColumns!=null && !summaryColumns.isEmpty()) {
			for(BaseColumn baseColumn:summaryColumns) {
				ColumnEnum type = baseColumn.getType();
				if(type == ColumnEnum.Cal) {
					CalculateColumn calColumn = (CalculateColumn)baseColumn;
					if(calColumn.isIssummary() && StringUtils.equals(calColumn.getHcolumnkey(),key)) {
						return calColumn.getTitle();
					}
				}else if(type == ColumnEnum.NumberC) {
					NumberColumn numberColumn = (NumberColumn)baseColumn;
					if(numberColumn.isIssummary() && StringUtils.equals(numberColumn.getHcolumnkey(), key)) {
						return numberColumn.getTitle();
					}
				}else if(type == ColumnEnum.Measure) {
					MeasureColumn measureColumn = (MeasureColumn)baseColumn;
					if(measureColumn.isIssummary() && StringUtils.equals(measureColumn.getHcolumnkey(), key)) {
						return measureColumn.getTitle();
					}
				}else if(type == ColumnEnum.RelationValue) {
					RelationValueColumn relationValueColumn = (RelationValueColumn)baseColumn;
					if(relationValueColumn.isIssummary() && StringUtils.equals(relationValueColumn.getHcolumnkey(), key)) {
						return relationValueColumn.getTitle();
					}
				}
			}
		}
		return result;
	}


	/**
	 * Renames column references inside every number and calculate formula, in all categories,
	 * using the old-key to new-key map. Each formula is written back only when it is non-empty.
	 */
	public static void replaceKeyForformula(Map<String,String> keys,Collection<BaseColumn> columns) {
		if(columns == null || columns.isEmpty()) {
			return;
		}

		List<BaseColumn> numberColumns = columns.stream().filter(s-> s.getType()==ColumnEnum.NumberC)
            .collect(Collectors.toList());
		List<BaseColumn> calColumns = columns.stream().filter(s-> s.getType()==ColumnEnum.Cal)
				.collect(Collectors.toList());

		if(numberColumns!=null && !numberColumns.isEmpty()) {
			for(BaseColumn baseColumn:numberColumns) {
				NumberColumn numberColumn = (NumberColumn)baseColumn;
				String formula = numberColumn.getFormula();
				if(StringUtils.isNotEmpty(formula)) {
					for(Map.Entry<String, String> key : keys.entrySet()) {
						String oldkey=key.getKey();
						String newKey=key.getValue();
						if(formula.contains(oldkey)) {
							// The replacement is a substring match, so old key a1 also rewrites
							// a10 (["a10"] becomes ["b10"] for a1→b1). replaceAll also treats the
							// old key as a regular expression and the new key as a replacement
							// pattern, so characters such as . $ or \ are interpreted rather than
							// matched literally. Chained pairs such as a→b and b→c depend on the
							// map's iteration order.
							formula=formula.replaceAll(oldkey, newKey);
						}
					}
					numberColumn.setFormula(formula);
				}
			}
		}

		if(calColumns!=null && !calColumns.isEmpty()) {
			for(BaseColumn baseColumn : calColumns) {
				CalculateColumn calColumn = (CalculateColumn)baseColumn;
				String formula = calColumn.getFormula();
				if(StringUtils.isNotEmpty(formula)) {
					for(Map.Entry<String, String> key : keys.entrySet()) {
						String oldkey=key.getKey();
						String newKey=key.getValue();
						if(formula.contains(oldkey)) {
							formula=formula.replaceAll(oldkey, newKey);
						}
					}
					calColumn.setFormula(formula);
				}
			}
		}
	}

	/**
	 *  注册动态属性
	 *
	 */
	public static void registEntryDynamicProps(EntryType entryType, List<BaseColumn> entry_collect) {
		// Adds one runtime property per column according to its field type, keyed by the column
		// key. A base-data column also registers the companion "_id" LongProp that holds its
		// reference ID. Decimal properties get scale 10 here, independent of the column's display
		// scale. Every property created below is flagged dbIgnore.
		for(BaseColumn columnInfo : entry_collect){
			String key = columnInfo.getKey();
			String name = columnInfo.getTitle();
			if(columnInfo.getFieldtype() == FieldTypeEnum.IntField){
				IntegerProp integerProp = createIntegerProp(key, name);
				entryType.addProperty(integerProp);
			} else if(columnInfo.getFieldtype() == FieldTypeEnum.TextField){
				TextProp textProp = createTextProp(key, name);
				entryType.addProperty(textProp);
			} else if(columnInfo.getFieldtype() == FieldTypeEnum.NumberField){
				 DecimalProp decimalProp = createDecimalProp(key, name);
				 decimalProp.setScale(10);
				 entryType.addProperty(decimalProp);
			} else if(columnInfo.getFieldtype() == FieldTypeEnum.BaseDataField){
				BasedataProp basedataProp = createBaseDataProp(key, columnInfo.getBaseEntityId());
				entryType.addProperty(basedataProp);
				entryType.addProperty((LongProp) basedataProp.getRefIdProp());
			} else if(columnInfo.getFieldtype() == FieldTypeEnum.Boolean){
				BooleanProp checkBoxProp = createCheckBoxProp(key, name);
				entryType.addProperty(checkBoxProp);
			} else if(columnInfo.getFieldtype() == FieldTypeEnum.Date){
				DateProp dateProp = createDateProp(key, name);
				entryType.addProperty(dateProp);
			}else if(columnInfo.getFieldtype() == FieldTypeEnum.EnumField){
				ComboProp comboProp = createComboProp(key, name);
				entryType.addProperty(comboProp);
			}else if(columnInfo.getFieldtype() == FieldTypeEnum.DateTime){
				DateTimeProp dateProp = createDateTimeProp(key, name);
				entryType.addProperty(dateProp);
			}
		}
	}

	/**
	 * Property name is the column key and the display name is the column title, with an empty
	 * alias.
	 */
	public static TextProp createTextProp(String key, String name) {
		TextProp textProp = new TextProp();
		textProp.setName(key);
		textProp.setDisplayName(new LocaleString(name));
		textProp.setDbIgnore(true);
		textProp.setAlias("");
		return textProp;
	}

	private static DecimalProp createDecimalProp(String key, String name) {
		DecimalProp decimalProp = new DecimalProp();
		decimalProp.setName(key);
		decimalProp.setDisplayName(new LocaleString(name));
		decimalProp.setDbIgnore(true);
		decimalProp.setAlias("");
		decimalProp.setDbType(0);
		decimalProp.setZeroShow(true);
		return decimalProp;
	}

	/**
	 * Unlike the other factories, this one sets no display name and no alias, so the name argument
	 * is unused.
	 */
	private static BooleanProp createCheckBoxProp(String key, String name) {
		BooleanProp booleanProp = new BooleanProp();
		booleanProp.setName(key);
		booleanProp.setDbIgnore(true);
		return booleanProp;
	}

	private static DateProp createDateProp(String key, String name) {
		DateProp dateProp = new DateProp();
		dateProp.setName(key);
		dateProp.setDisplayName(new LocaleString(name));
		dateProp.setDbIgnore(true);
		dateProp.setAlias("");
		dateProp.setDbType(0);
		return dateProp;
	}

	private static DateTimeProp createDateTimeProp(String key, String name) {
		DateTimeProp dateProp = new DateTimeProp();
		dateProp.setName(key);
		dateProp.setDisplayName(new LocaleString(name));
		dateProp.setDbIgnore(true);
		dateProp.setAlias("");
		dateProp.setDbType(0);
		return dateProp;
	}

	private static ComboProp createComboProp(String key, String name) {
		ComboProp comboProp = new ComboProp();
		comboProp.setName(key);
		comboProp.setDisplayName(new LocaleString(name));
		comboProp.setDbIgnore(true);
		comboProp.setAlias("");
		comboProp.setDbType(0);
		return comboProp;
	}

	private static IntegerProp createIntegerProp(String key, String name) {
		IntegerProp integerProp = new IntegerProp();
		integerProp.setName(key);
		integerProp.setDisplayName(new LocaleString(name));
		integerProp.setDbIgnore(true);
		integerProp.setAlias("");
		return integerProp;
	}

	/**
	 * Pairs the base-data property with a LongProp named key plus "_id" as its reference ID
	 * property. Its complex type comes from the metadata cache of refBaseDataKey. Both properties
	 * must be added to the entry type, as registEntryDynamicProps does.
	 */
	public static BasedataProp createBaseDataProp(String key, String refBaseDataKey) {
		BasedataProp basedataProp = new BasedataProp();
		LongProp idprop = new LongProp();
		basedataProp.setDbIgnore(true);
		idprop.setDbIgnore(true);
		idprop.setName(key + "_id");
		basedataProp.setName(key);
		basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(refBaseDataKey));
		basedataProp.setBaseEntityId(refBaseDataKey);
		basedataProp.setRefIdProp(idprop);
		basedataProp.setRefIdPropName(idprop.getName());
		return basedataProp;
	}

	/**
	 * 锁定时 设置表单明细值
	 */
	public static void setEntryEntiryDefaultValue(String tablename, Object pkValue, List<BaseColumn> collect, DynamicObjectCollection entryEntity) {
		
		// 分录先清空数据
		entryEntity.clear();
		// The select list starts with fid and then maps each column. Special-prefix keys go to
		// their shared column, and everything else goes to "f"+key, so a row holds each configured
		// column in order.
		StringBuilder selectfield = new StringBuilder("fid");
		for(BaseColumn coll : collect){
			if(coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
				selectfield.append(",").append(FIELDSQL_COMBINEDIMENSION);
			}else if(coll.getKey().startsWith(FIELD_DETAILID)) {
				selectfield.append(",").append(FIELDSQL_DETAILID);
			}else if(coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
				selectfield.append(",").append(FIELDSQL_BUSPLANDETAIL);
			}else {
				selectfield.append(",f").append(coll.getKey());
			}
		}
		String sql = "SELECT "+selectfield + " FROM " + tablename + " t WHERE t.fid = " + pkValue;
		try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql)){
			while(ds != null && ds.hasNext()){
				Row row = ds.next();
				// Each result row becomes one new entry row in the cleared collection, so the
				// collection ends up mirroring the query result exactly.
				DynamicObject dynamicObject = entryEntity.addNew();
				for(BaseColumn coll : collect){
					// The base-data check comes before the special-prefix checks, so a base-data
					// column always reads "f"+key. An ID of 0 means no value and is stored as
					// null. Any other ID is loaded from the cache for the column's base entity.
					if(coll.getFieldtype() == FieldTypeEnum.BaseDataField){
						Long o = (Long)row.get("f" + coll.getKey());
						if(o == 0){
							dynamicObject.set(coll.getKey(), null);
						}else{
							DynamicObject baseDataObject = BusinessDataServiceHelper.loadSingleFromCache(o, coll.getBaseEntityId());
							dynamicObject.set(coll.getKey(), baseDataObject);
						}
					}else {
						if(coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_COMBINEDIMENSION));
						}else if(coll.getKey().startsWith(FIELD_DETAILID)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_DETAILID));
						}else if(coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_BUSPLANDETAIL));
						}else {
							dynamicObject.set(coll.getKey(), row.get("f"+coll.getKey()));
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 锁定时 设置表单明细值
	 */
	public static void setEntryEntiryDefaultValueByDim(String tablename,String pkValue, List<BaseColumn> collect
			, DynamicObjectCollection entryEntity, String rowSourceBillNumber,BigDecimal unitData,Set<String> currencyColKeys) {
		
		// 分录先清空数据
		entryEntity.clear();
		StringBuilder selectfield = new StringBuilder("fid");
		for(BaseColumn coll : collect){
			if(coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
				selectfield.append(",").append(FIELDSQL_COMBINEDIMENSION);
			}else if(coll.getKey().startsWith(FIELD_DETAILID)) {
				selectfield.append(",").append(FIELDSQL_DETAILID);
			}else if(coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
				selectfield.append(",").append(FIELDSQL_BUSPLANDETAIL);
			}else {
				selectfield.append(",f").append(coll.getKey());
			}
		}
		// Selects by combination dimension and bill number as bind parameters rather than by fid,
		// so several rows can come back for one dimension combination.
		String sql = "SELECT "+selectfield + " FROM " + tablename + " t WHERE t.fcombinedimension = ? and fbillnumber = ?";
		try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql, new Object[]{pkValue, rowSourceBillNumber})){
			while(ds != null && ds.hasNext()){
				Row row = ds.next();
				DynamicObject dynamicObject = entryEntity.addNew();
				for(BaseColumn coll : collect){
					if(coll.getFieldtype() == FieldTypeEnum.BaseDataField){
						Long o = (Long)row.get("f" + coll.getKey());
						if(o == 0){
							dynamicObject.set(coll.getKey(), null);
						}else{
							DynamicObject baseDataObject = BusinessDataServiceHelper.loadSingleFromCache(o, coll.getBaseEntityId());
							dynamicObject.set(coll.getKey(), baseDataObject);
						}
					}else {
						if(coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_COMBINEDIMENSION));
						}else if(coll.getKey().startsWith(FIELD_DETAILID)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_DETAILID));
						}else if(coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
							dynamicObject.set(coll.getKey(), row.get(FIELDSQL_BUSPLANDETAIL));
						}else {
							// Currency columns are scaled down by unitData, for example 125000
							// with unitData 1000 becomes 1250. divide with no scale or rounding
							// throws ArithmeticException when the quotient does not terminate (10
							// divided by 3) or when unitData is zero. currencyColKeys must be
							// non-null because it is consulted for every ordinary column.
							Object colVal = row.get("f"+coll.getKey());
							if(currencyColKeys.contains(coll.getKey()) && colVal instanceof BigDecimal){
								colVal = ((BigDecimal)colVal).divide(unitData);
							}
							dynamicObject.set(coll.getKey(), colVal);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * 根据单据编码批量获取数据
	 */
	public static List<Object[]>  getBatchBillData(String tablename, Set<String> billNumbers,List<BaseColumn> collect) {
		// An empty bill-number set returns an empty list without querying, since an empty IN list
		// would not be valid SQL.
		if(billNumbers.isEmpty()) return new ArrayList<>(10);
		String fieldSql = buildSqlStr(collect);
		StringBuilder sb = new StringBuilder("(");
		for(String billNum:billNumbers) {
			// 单引号转义，避免编码值拼接进SQL时被注入
			sb.append('\'').append(String.valueOf(billNum).replace("'", "''")).append('\'').append(',');
		}
		// The trailing comma is turned into the closing parenthesis. For example, {A'1, B2}
		// becomes ('A''1','B2').
		sb.setCharAt(sb.length()-1, ')');
		StringBuilder stringBuilder = new StringBuilder("select ");
		stringBuilder.append(fieldSql).append(" from ").append(tablename).append(" where ");
		stringBuilder.append("fbillnumber in ").append(sb);

		return getQueryData(collect, stringBuilder.toString());
	}

	/**
	 * The select list is the fixed keys joined by commas, then ",f" plus each non-ignored column's
	 * mapped key. For example, fixed keys k1,k2 with columns a and e_detailid5 give
	 * k1,k2,fa,fdetailid. fixEntityTableKey must be non-empty or the deleteCharAt call fails.
	 */
	private static String buildSqlStr(List<BaseColumn> collect) {
		StringBuilder selectfield = new StringBuilder();
		//逐个拼接默认字段
		for(String key:ApplyBillConstant.fixEntityTableKey) {
			selectfield.append(key).append(',');
		}
		selectfield.deleteCharAt(selectfield.length()-1);
		for(BaseColumn coll : collect){
			if(!coll.isIgnoreDB()) {
				String columnKey = dealSpColumnKey(coll);
				selectfield.append(",f").append(columnKey);
			}
		}
		return selectfield.toString();
	}

	/**
	 * Lists the fixed keys, then every column that neither ends in "_text" nor is ignored for the
	 * database, followed by one placeholder per listed column. For example, 3 fixed keys and 2
	 * such columns give 5 placeholders. Bound values must follow the same order, which
	 * getColumnIndexMap reproduces.
	 */
	public static String buildInsertSql(String tableName,List<BaseColumn> columns){
		StringBuilder sql = new StringBuilder("insert into ").append(tableName).append("(");
		for(String key:ApplyBillConstant.fixEntityTableKey) {
			sql.append(key).append(',');
		}
		int valLength = ApplyBillConstant.fixEntityTableKey.length;
		for(BaseColumn column : columns){
			if(!column.getKey().endsWith("_text")
					&& !column.isIgnoreDB()) {
				valLength++;
				String colKey = dealSpColumnKey(column);
				sql.append('f').append(colKey).append(',');
			}
		}
		sql.setCharAt(sql.length()-1,')');
		sql.append(" values(");
		for(int i=0;i<valLength;i++){
			sql.append('?').append(',');
		}
		sql.setCharAt(sql.length()-1,')');
		return sql.toString();
	}

	public static  List<Object[]> getEntityData(String tablename, Object pkValue, List<BaseColumn> collect) {
		String selectfield = buildSqlStr(collect);
		String sql = "SELECT "+selectfield + " FROM " + tablename + " t WHERE t.fid = " + pkValue;
		List<Object[]> allValues = getQueryData(collect, sql);

		return allValues;
	}

	private static List<Object[]> getQueryData(List<BaseColumn> columns, String sql) {
		List<Object[]> allValues = new ArrayList<>();
		// The array is sized for every column, including ignored ones. Only the fixed keys and
		// non-ignored columns are filled, in order, so any slots left after them stay null. For
		// example, 4 fixed keys and 3 columns of which 1 is ignored give length 7 with slot 6
		// null.
		int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();
		try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql)){
			while(ds != null && ds.hasNext()){
				int index = 0;
				Object[] values = new Object[valLength];
				Row row = ds.next();
				for(String key:ApplyBillConstant.fixEntityTableKey) {
					values[index++] = row.get(key);
				}
				for(BaseColumn coll : columns){
					if(!coll.isIgnoreDB()) {
						String fkey = dealSpColumnKey(coll);
						values[index++]= row.get("f" + fkey);
					}
				}
				allValues.add(values);
			}
		} catch (Exception e) {
			throw e;
		}
		return allValues;
	}
	/**
	 * 处理特殊字段的key,维度组合，明细ID
	 * @param coll 列
	 * @return 数据库字段名（不含前缀f）
	 */
	public static String dealSpColumnKey(BaseColumn coll) {
		// Any key beginning with a special prefix collapses to the same column name. For example,
		// e_detailid3 and e_detailid7 both become detailid, and the caller reads and writes
		// fdetailid.
		if(coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
			return FIELDSQL_COMBINEDIMENSION1;
		}else if(coll.getKey().startsWith(FIELD_DETAILID)) {
			return FIELDSQL_DETAILID1;
		}else if(coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
			return FIELDSQL_BUSPLANDETAIL1;
		}else{
			return coll.getKey();
		}
	}

	/**
	 * 根据组织过滤数据
	 *
	 * @param sourceData 源数据
	 * @param columns 按照columns的顺序生成对象
	 * @param orgIds 要过滤的组织id
	 * @param dimkeyList 维度KEY
	 */
	public static void filterDataByOrg(List<Object[]> sourceData,List<BaseColumn> columns, Set<Long >orgIds,List<String> dimkeyList) {
		// The entity column's array index is the fixed-key count plus the position of the first
		// column that is a dimension key based on the Entity member tree. For example, with 5
		// fixed keys and that column third in the list, the index is 7.
		int count = ApplyBillConstant.fixEntityTableKey.length,entityKeyIndex = -1;
		for (BaseColumn baseColumn : columns) {
			if(dimkeyList.contains(baseColumn.getKey()) && SysDimensionEnum.Entity.getMemberTreemodel().equals(baseColumn.getBaseEntityId())){
				entityKeyIndex = count;
				break;
			}
			count++;
		}

		// Without an entity column the data is left unfiltered. Otherwise rows are removed in
		// place unless their type at slot 3 is one of the two non-detail kinds or their entity ID
		// is in orgIds.
		if(entityKeyIndex > -1){
			Iterator<Object[]> iterator = sourceData.iterator();
			while (iterator.hasNext()){
				Object[] rowData = iterator.next();
				String dataType = (String) rowData[3];
				// 非明细数据保留，其余数据组织不对应时过滤掉
				if(dataType != null
						&& dataType.equals(EntityRowDataType.NEW_NOTDETAIL.getNumber())
						|| EntityRowDataType.EDIT_NOTDETAIL.getNumber().equals(dataType)
						|| orgIds.contains(rowData[entityKeyIndex])
				){
					continue;
				}
				iterator.remove();
			}
		}
	}
	/**
	 * Moves every row whose type at slot 3 is neither EDIT_DETAIL nor NEW_DETAIL out of allData.
	 * Those rows are filtered against the remaining detail rows, and the survivors are appended
	 * back at the end. As a result, detail rows come first and kept non-detail rows after them,
	 * whatever the original order.
	 */
	public static void qFlterNoDetailRecord(List<Object[]> allData, Map<String,String> columnMapDimNum
			,IModelCacheHelper modelCacheHelper,Map<String, Long> dimNumMapViewId,List<String> dimListKeys
			,Map<String, Integer> columnIndex) {
		List<Object[]> noDetailData = new ArrayList<>();
		Iterator<Object[]> iterator = allData.iterator();
		while (iterator.hasNext()) {
			Object[] val = iterator.next();
			String dataType = (String) val[3];
			if (!EntityRowDataType.EDIT_DETAIL.getNumber().equals(dataType) && !EntityRowDataType.NEW_DETAIL.getNumber().equals(dataType)) {
				noDetailData.add(val);
				iterator.remove();
			}
		}
		if(noDetailData.isEmpty()){
			return;
		}
		qFlterNoDetailRecord(allData,noDetailData,columnMapDimNum,modelCacheHelper,dimNumMapViewId,dimListKeys,columnIndex);
		if(!noDetailData.isEmpty()) {
			allData.addAll(noDetailData);
		}
	}

	/**
	 * 过滤掉没有明细的数据
	 * @param detailData 明细数据
	 * @param noDetailData 非明细数据
	 * @param columnMapDimNum 列与维度的映射关系
	 * @param modelCacheHelper 模型缓存
	 * @param dimNumMapViewId 维度与方案id的映射关系
	 * @param dimListKeys 维度key集合
	 * @param columnIndex 列的下标映射关系
	 */
	public static void qFlterNoDetailRecord(List<Object[]> detailData,List<Object[]> noDetailData,Map<String,String> columnMapDimNum
			,IModelCacheHelper modelCacheHelper,Map<String, Long> dimNumMapViewId,List<String> dimListKeys
			,Map<String, Integer> columnIndex) {
		// The cache maps dimension key to a member ID and then to that member's leaf IDs. It lives
		// for one call and is shared across all non-detail rows, so each member is expanded once
		// per call at most.
		Map<String,Map<Long,Set<Long>>> detailMembIds = new HashMap<>();
		if(noDetailData.isEmpty()){
			return;
		}
		Iterator<Object[]> iterator = noDetailData.iterator();
		String dimNum = null;
		// A non-detail row is kept if some detail row matches it on every dimension key, meaning
		// the detail row's member is a leaf under the non-detail row's member (or that member
		// itself when it is a leaf). With an empty dimListKeys every detail row matches, so
		// non-detail rows are kept exactly when detailData is non-empty. The slots named by
		// columnIndex must hold Long IDs.
		while (iterator.hasNext()) {
			Object[] rowVals = iterator.next();
			boolean hasDetail = false;
			for(Object[] rows: detailData) {
				boolean matchRow = true;
				for (String dimKey : dimListKeys) {
					Long id1 = (Long)rowVals[columnIndex.get(dimKey)];
					Long id2 = (Long)rows[columnIndex.get(dimKey)];
					Map<Long, Set<Long>> longSetMap = detailMembIds.computeIfAbsent(dimKey, key -> new HashMap<>());
					Set<Long> longs = longSetMap.computeIfAbsent(id1, id -> new HashSet<>());
					dimNum = columnMapDimNum.get(dimKey);
					// An empty set is taken to mean not yet loaded, so a member that resolves to
					// no leaf members is looked up again on every comparison.
					if(longs.isEmpty()){
						getDetailMembIds(longs,modelCacheHelper,dimNum,dimNumMapViewId.get(dimNum),id1);
					}

					if(!longs.contains(id2)){
						matchRow = false;
						break;
					}
				}
				if(matchRow){
					hasDetail = true;
					break;
				}
			}
			if(!hasDetail) {
				iterator.remove();
			}
		}
	}

	/**
	 * 根据成员ID获取明细成员
	 * @param longs 结果缓存
	 * @param modelCacheHelper 模型缓存
	 * @param dimNum 维度编码
	 * @param viewId 方案id
	 * @param membId 需要获取明细成员的父ID
	 */
	private static void getDetailMembIds(Set<Long> longs,IModelCacheHelper modelCacheHelper,String dimNum
			,Long viewId,Long membId) {
		// Looks the member up within the given view. A leaf contributes its own ID, and a non-leaf
		// contributes every leaf among getAllMembers(). A member missing from the view adds
		// nothing, so no detail row can match on that dimension.
		Member memb = modelCacheHelper.getMember(dimNum, viewId, membId);
		if(memb != null){
			if(memb.isLeaf()){
				longs.add(memb.getId());
			}else{
				for(Member member : memb.getAllMembers()){
					if(member.isLeaf()) longs.add(member.getId());
				}
			}
		}
	}

	/**
	 * 	把单据对象转换为申报单模型
	 * @param billModel 单据对象
	 * @return 申报单模型
	 */
	public static ApplyBillModel instanceApplyBillModel(DynamicObject billModel) {
		// Copies bill header fields into the model. Related objects such as org, year and the user
		// fields may be absent, in which case their IDs come through as null via
		// getValueFromDynamic.
		ApplyBillModel applyBillModel = new ApplyBillModel();
		applyBillModel.setApplyOrgId(getValueFromDynamic(billModel.getDynamicObject("org"),"id"));
		applyBillModel.setYearId(getValueFromDynamic(billModel.getDynamicObject("year"),"id"));
		applyBillModel.setBillNumber(billModel.getString("billnumber"));
		applyBillModel.setApplyDate(billModel.getDate("applydate"));
		applyBillModel.setApplyerId(getValueFromDynamic(billModel.getDynamicObject("proposer"),"id"));
		applyBillModel.setCreaterId(getValueFromDynamic(billModel.getDynamicObject("creater"),"id"));
		applyBillModel.setCreateDate(billModel.getDate("createdate"));
		applyBillModel.setModifierId(getValueFromDynamic(billModel.getDynamicObject("modifier"),"id"));
		applyBillModel.setModifyDate(billModel.getDate("modifydate"));
		applyBillModel.setAuditorId(getValueFromDynamic(billModel.getDynamicObject("auditor"),"id"));
		applyBillModel.setAuditDate(billModel.getDate("auditdate"));
		return applyBillModel;
	}

	/**
	 * The cast is unchecked: the value is returned as whatever type the caller assigns it to, and
	 * a mismatch surfaces as ClassCastException at the call site.
	 */
	private static <T> T getValueFromDynamic(DynamicObject object,String key) {
		if(object == null) return null;
		return (T)object.get(key);
	}

	public static Set<String> getColDimNums(String cachedata_tag) {
		Set<String> result = new HashSet<>(16);
		// An empty or null cache tag gives an empty set. Otherwise only entries whose panel is the
		// column-dimension type contribute their dimension number.
		if(StringUtils.isEmpty(cachedata_tag))return result;
		List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(cachedata_tag, TempDimConfig.class);

		for (TempDimConfig dimMap : allList) {
			if(TempDimConfigType.COLDIM.getValue().equals(dimMap.getPanel())){
				result.add(dimMap.getDimensionNumber());
			}
		}
		return result;
	}

	/**
	 * Index positions match the value order that buildInsertSql expects. The fixed keys take 0 to
	 * n-1, followed by every column that neither ends in "_text" nor is ignored for the database.
	 * For example, with 5 fixed keys and columns a, a_text, b, the map gives a→5 and b→6.
	 */
	public static Map<String, Integer> getColumnIndexMap(List<BaseColumn> columns) {
		Map<String, Integer> columnIndex = new HashMap<>(columns.size() + ApplyBillConstant.fixEntityTableKey.length);
		int count = 0;
		for (String columnKey : ApplyBillConstant.fixEntityTableKey) {
			columnIndex.put(columnKey, count++);
		}
		for (BaseColumn column : columns) {
			if (!column.getKey().endsWith("_text")
					&& !column.isIgnoreDB()) {
				columnIndex.put(column.getKey(), count++);
			}
		}
		return columnIndex;
	}

	/**
	 * 获取非树形维度列
	 * @param statisticsDimCfg 树形维度号
	 * @param columns 列配置
	 * @return 非树形维度列
	 */
	public static List<String> getNotTreeDimColumn(Collection<String> statisticsDimCfg, List<BaseColumn> columns,IModelCacheHelper modelCacheHelper) {
		List<String> notTreeDimColumns = new ArrayList<>(16);

		// Only dimension and relation-dimension columns are considered. A relation dimension's
		// number comes from the model cache, so its dimension must be present there. A null
		// statisticsDimCfg makes every such column count as non-tree.
		columns.forEach(column -> {
			ColumnEnum type = column.getType();
			String dimNum = null;
			if(type == ColumnEnum.Dimension){
				dimNum = ((DimensionColumn)column).getDimNumber();
			}else if(type == ColumnEnum.RelationDimension){
				Long dimId = ((RelationDimensionColumn)column).getDimensionId();
				dimNum = modelCacheHelper.getDimension(dimId).getNumber();
			}
			if(dimNum != null){
				if(statisticsDimCfg == null || !statisticsDimCfg.contains(dimNum)) {
					notTreeDimColumns.add(column.getKey());//非树形维度
				}
			}
		});

		return notTreeDimColumns;
	}

	/**
	 * 判定是否是指标列
	 * @param column 列
	 * @return 是指标列返回true，否则返回false
	 */
	public static boolean isMeasureColumn(BaseColumn column){
		return column instanceof MeasureColumn;
	}

	/**
	 * 获取计算列或者数据列在临时配置的维度成员信息
	 * @param column 列
	 */
	public static List<DataMapDimension> getColDimColumnMembInfo(BaseColumn column){
		// Returns null for any column that is neither a measure nor a calculate column, which
		// callers use to skip it.
		List<DataMapDimension> dimMembInfo = null;
		if(column instanceof MeasureColumn){
			dimMembInfo = ((MeasureColumn) column).getDataMapDimensions();
		} else if(column instanceof CalculateColumn){
			dimMembInfo = ((CalculateColumn) column).getDataMapDimensions();
		}
		return dimMembInfo;
	}

	/**
	 * 收集模板中的维度成员信息和成员显示配置
	 * @param eNtryInfo 分录配置
	 * @param hideDimMap 隐藏成员结果缓存 模板key模板维度成员信息
	 * @param colDimMap 列维度结果缓存 列的key-维度成员信息
	 * @param modelCacheHelper 模型缓存
	 */
	public static void selectDimMembInfoOnTemp(BgApplyENtryInfo eNtryInfo
			,Map<Long, Map<String, Long>> hideDimMap, Map<String, Map<String, Long>> colDimMap
			,IModelCacheHelper modelCacheHelper){
		// Business entries are skipped. For every other entry, the template's hidden-dimension
		// members are stored by template ID, and each measure or calculate column records a
		// dimension-number to member-ID map. colDimMap is keyed by column key alone, so the same
		// key in two templates keeps the later template's map.
		BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();

		eNtryInfo.getEntryTemplateConfig().forEach((entityKey, tempConfig) -> {
			if(!applyBillUtils.isBizEntry(entityKey)){
				hideDimMap.put(tempConfig.getTemplateID(), tempConfig.getHiddenDimMemMap());
				tempConfig.getEntryColumns().forEach(column -> {
					List<DataMapDimension> colDimColumnMembInfo = getColDimColumnMembInfo(column);
					if(colDimColumnMembInfo != null){
						Map<String,Long> membInfo = new HashMap<>(colDimColumnMembInfo.size());
						colDimColumnMembInfo.forEach(memb -> {
							Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(memb.getDimensionId()));
							membInfo.put(dimension.getNumber(), memb.getDimensionRememberId());
						});
						colDimMap.put(column.getKey(), membInfo);
					}
				});
			}
		});
	}

	/**
	 * 转成基础版配置
	 * @param templateObj 模板对象
	 * @return 源配置
	 */
	public static EntryTemplateConfig convertToBaseConfig(DynamicObject templateObj, FormTypeEnum formTypeEnumByBillType
			,IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimValSetting
	){
		// Parses the template, resolves variables in place, keeps only header ("h") columns and
		// applies the template's edit-type column settings to their visibility. It then builds the
		// main entry configuration against the main entry table name. The variable settings are
		// passed on as well, so builders further down can resolve members the same way.
		Long templateId = templateObj.getLong("id");
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateObj);
		ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper,allDimValSetting);
		Collection<BaseColumn> columns = columnList.getColumns();
		Map<String, String> entityinfomap = columnList.getEntityinfomap();
		List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
		// 列配置信息
		Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(
				templateId,formTypeEnumByBillType
		);
		Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
		// 设置列状态是否显示或隐藏
		ApplyBillPluginUitl.setColumnBaseStatus(main_collect, colConfig);
		// 处理主实体配置
		EntryTemplateConfig templateConfig = ApplyBillPluginUitl.createMainEntryConfig(templateObj
				, main_collect, entityinfomap.get(KEY_MAINENTRYENTITY),modelCacheHelper,colConfigMap, 0L,allDimValSetting);

		return templateConfig;
	}

	public static Map<Long,Pair<String,String>> getTempEntryTable(Collection<Long> tempIds){
		// Returns, per loaded template ID, the pair of main and business entry table names from
		// its entity-info map. Either name is null if the map lacks it, and a template with no
		// entry configuration throws KDBizException from getEntrycfgByApplyTemplate.
		Map<Object, DynamicObject> tempObjs = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate");
		Map<Long,Pair<String,String>> result = new HashMap<>(16);
		tempObjs.values().forEach(obj -> {
			ColumnList entrycfg = ApplyTemplateUtils.getEntrycfgByApplyTemplate(obj);
			Map<String, String> tableInfo = entrycfg.getEntityinfomap();
			String mainTable = tableInfo.get(KEY_MAINENTRYENTITY);
			String bizTable = tableInfo.get(KEY_BIZMAINENTRYENTITY);
			result.put(obj.getLong("id"),new Pair<>(mainTable,bizTable));
		});
		return result;
	}
}
