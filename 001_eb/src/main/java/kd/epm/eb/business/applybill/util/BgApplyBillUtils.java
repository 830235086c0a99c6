/*
 * Converts budget apply bill grid data to and from the multidimensional model and gathers bill
 * rows for central approval. Cell addresses are assembled as dimension-number-to-member maps:
 * hidden members from the template, then row members from dimension columns, then column members
 * from measure mappings, with the None member filling any dataset dimension still missing. These
 * maps become MembersKey values laid out in the dataset's dimension order, so reads and writes
 * line up. Rate metrics are divided by 100 on save and multiplied by 100 on read. On the approval
 * path, getCollectData loads the rows, filterDataByAccountAndOrg drops out-of-scope rows and
 * mergeSameDimGroupRecord collapses rows with the same dimension combination.
 */
package kd.epm.eb.business.applybill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.transaction.OlapDataLogService;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no per-call state: its only fields are the shared instance and the logger, so every caller
 * can use getInstance.
 */
public class BgApplyBillUtils {

	/**
	 * Created eagerly when the class loads; getInstance always hands back this same object.
	 */
	private static final BgApplyBillUtils instance = new BgApplyBillUtils();
	
	private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);
	
	public static BgApplyBillUtils getInstance() {
		return instance;
	}
	
	/**
     * 保存数据 , OlapDataEntry 维度成员Map 必须是维度编码对应维度成员编码
     *  支撑保存隐藏维度。
     * 
     * @param olapDatas
     * @param datasetId
     * @param userId
     * @param modelCacheHelper
     * @return
     */
    public CubeDataResult saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId,
    		IModelCacheHelper modelCacheHelper){
    	// The model id serves both as the owner of each BgData and as the target of the request
    	// built further down.
    	long moelId = modelCacheHelper.getModelobj().getId();
        // The business model that owns the dataset goes into OlapData together with the dataset
        // id.
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
    	Map<String,Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        // Cells are collected in the same order as the input entries.
        List<IKDCell> cells = new LinkedList<>();
        IKDCell kdCell = null;
        // 转换为kd规范格式
    	for (OlapDataEntry olapData : olapDatas) {
    		// A null entry still produces a cell, with no members set and a null value.
    		Object value = olapData != null ? olapData.getValue() : null;
    		BgData bgData = new BgData(moelId);
    		if (olapData != null) {
    			for (Entry<String,String> dimMapEntry : olapData.getDimMemMap().entrySet()) {
    				bgData.setMember(dimMapEntry.getKey(), dimMapEntry.getValue());
    			}
    		}
            // 百分比单位转换
            if (value instanceof BigDecimal) {
            	// Rate metrics are stored as fractions, so an entered 25 is saved as 0.25.
            	// Dividing a BigDecimal by 100 always terminates, so this divide never throws for
            	// lack of a rounding mode.
            	if (needChangePercent(modelCacheHelper, bgData.getMemberNumber(SysDimensionEnum.Metric.getNumber()))){
            		value = ((BigDecimal) value).divide(BigDecimal.TEN.pow(2));
            	}
            }
            // KDCell.of lays the BgData members out against the dataset's dimension list.
            kdCell = KDCell.of(bgData, value, dimensions);
            cells.add(kdCell);
    	}
        // Bundles the user, business model, dataset, the dataset's dimension numbers and the cells
        // into a single write payload.
        IOlapData olapData = OlapData.of(userId,busModelId, datasetId,
                modelCacheHelper.getDimensionNums(datasetId),dimensionMap, cells);
        olapData.setDatasetId(datasetId);
        log.info("saveOlap-count:"+olapDatas.size()+":dataset:"+datasetId);
        // Large batches only get an extra log marker; they are still sent as one request.
        if(olapDatas.size() > 2000){
            log.info("saveOlap-dataout");
        }
        // The request wraps the payload for the model; the property set next is read when the
        // request is saved.
        IKDOlapRequest olapRequest = KDOlapRequestUtils.of(moelId, olapData);
        // 保存时忽略权限校验
        olapRequest.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.TRUE);
        // 设置保存数据的审计上下文
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
    	// The save runs through the "OlapService" business service, and its result is cast to
    	// CubeDataResult.
    	CubeDataResult cubeDataResult = (CubeDataResult) DispatchServiceHelper.invokeBizService("epm", "eb",
    			"OlapService", "save", new Object[] { olapRequest });
    	// 保存日志
    	OlapDataLogService.saveLog4Transaction(olapRequest, cubeDataResult);
    	return cubeDataResult;
    }
    
    /**
     * 批量保存
     */
    public List<BGCell> saveOlapData(List<Map<String, Object>> saveDatas, long datasetId,
    		IModelCacheHelper modelCacheHelper){
    	
    	// Each input map holds dimension numbers mapped to member numbers, plus the cell value
    	// under the key "FMONEY".
    	long modelId = modelCacheHelper.getModelobj().getId();
    	
    	List<BGCell> cells = new LinkedList<>();
    	for(Map<String, Object> saveData : saveDatas){
    		Object money = saveData.get("FMONEY");
    		Map<String,String> memberMap = new HashMap<>(16);
    		// Every key except FMONEY becomes a member. A null member value throws
    		// NullPointerException at toString.
    		saveData.forEach((k,v) ->{
    			if(!"FMONEY".equals(k)){
    				memberMap.put(k, v.toString());
    			}
    		});
    		if(money instanceof BigDecimal){
            	// The same rate rule as the first overload applies here, with the metric member
            	// read from the Metric dimension's entry in the map.
            	if(needChangePercent(modelCacheHelper, memberMap.get(SysDimensionEnum.Metric.getNumber()))){
            		money = ((BigDecimal)money).divide(BigDecimal.TEN.pow(2));
            	}
            }
    		BGCell bgCell = new BGCell(memberMap, money);
    		cells.add(bgCell);
    	}
    	// This write turns off both the data-lock check and the permission check, then goes
    	// straight to OlapCommService instead of the dispatched service.
    	OlapWriteOption olapWriteOption = new OlapWriteOption();
    	olapWriteOption.setValidDataLock(false);
    	olapWriteOption.setValidPerm(false);
    	return OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cells), olapWriteOption);
    }
    
    /**
     * Returns true only when the metric member exists in the cache and its data type equals the
     * RATE index. An unknown metric number returns false, so its value is saved unchanged.
     */
    private boolean needChangePercent(IModelCacheHelper modelCacheHelper,String number){
    	Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), number);
    	return member != null && MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype());
    }
    
    /**
     * 指标是否为金额型
     * @param modelCacheHelper
     * @param number
     * @return
     */
    public boolean isCurrency(IModelCacheHelper modelCacheHelper, String number) {
    	// Same test as needChangePercent, but against the CURRENCY data type.
    	Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), number);
    	return member != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype());
    }
    
    /**
     * 从模型数据填充填报列的数据
     * 
     * @param modelCacheHelper
     * @param templateConfig 模板配置
     * @param dataModel
     * @param rowIndexes 需要填充的行
     * @param unitData 金额单位
     * @return 行索引对应的列值
     */
	public Map<Integer, Map<String, Object>> updateMeasureValue(IModelCacheHelper modelCacheHelper,
			EntryTemplateConfig templateConfig, IDataModel dataModel, Set<Integer> rowIndexes, BigDecimal unitData) {
		
		// Maps row index to column key to the value pulled from the model. It is returned empty
		// when any input is missing, when rowIndexes is empty, or when no model id can be found.
		Map<Integer, Map<String, Object>> olapData = new HashMap<>(16);
		
		if(templateConfig == null || dataModel == null || rowIndexes == null || rowIndexes.isEmpty()){
			return olapData;
		}
		
        // The model id comes from the cache helper when one is given. Otherwise it is read from
        // the data model's "model" field, and a helper is created for that model.
        Long modelId = null;
        if(modelCacheHelper != null){
            modelId = modelCacheHelper.getModelobj().getId();
        }else{
            DynamicObject model = (DynamicObject) dataModel.getValue("model");
            if (model != null){
                modelId = model.getLong("id");
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
        }
		if(modelId == null){
			return olapData;
		}
		
		// Dimension and RelationDimension columns supply row members, Measure columns are the ones
		// filled from the model, and every other column type is ignored.
		List<BaseColumn> pullFromModelColumns = new LinkedList<>();
		List<BaseColumn> disColumns = new LinkedList<>();
		for(BaseColumn column : templateConfig.getEntryColumns()){
			if(column.getType() == ColumnEnum.Dimension
					|| column.getType() == ColumnEnum.RelationDimension){
				disColumns.add(column);
			}else if(column.getType() == ColumnEnum.Measure){
				pullFromModelColumns.add(column);
			}
		}
		
		//需要查询模型的数据维度成员集合
		Map<MembersKey,List<String>> membersKeytoModelsKey = new HashMap<>(16);
		//隐藏维度成员(隐藏维都不是排除数据,视图数据集可能包含隐藏维)
		Map<String, String> hideDimMems = getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
		Map<String, Set<String>> dimMemsForQuery = new HashMap<>(16);//用于查询多维数据的维度成员编码
		// Hidden members are always part of the query filter, even if no row produces a key.
		mergeMap(hideDimMems, dimMemsForQuery);
		//整体查询
		for (Integer rowIndex : rowIndexes) {
			// Null entries in the row set are skipped instead of failing.
			if(rowIndex == null){
				continue;
			}
			Map<String, String> rowDimMems = getRowDimMems(modelCacheHelper,dataModel, disColumns, rowIndex);
			for(BaseColumn column : pullFromModelColumns){//只查询从模型拉数据指标列
				//如果该字段对接了模型数据，首先通过功能配置获取该字段对应的维度范围成员
				Map<String, String> dimMemsForKey = new HashMap<>(hideDimMems);
				Map<String, String> colDimMems = getDimMembersFromMeasureColumn(modelCacheHelper,column, true);
				dimMemsForKey.putAll(rowDimMems);
				dimMemsForKey.putAll(colDimMems);
				
                //将缺少的维度成员，统一将该维度的成员设定为默认成员
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
				// Any dataset dimension that none of the three maps covers is given its None
				// member, so every key names a member for each dimension.
				Map<String, String> noneDimMembers = getDefaultAddDimMembers(dimensionList , hideDimMems, colDimMems, rowDimMems);
				dimMemsForKey.putAll(noneDimMembers);
				//这个需要注意，务必保持其有序性，可以转换为DimensionKey
				MembersKey membersKey = getMembersKey(dimMemsForKey, dimensionList);
				List<String> keys = membersKeytoModelsKey.computeIfAbsent(membersKey, k -> new ArrayList<>(16));
				// "###" separates column key from row index. A column key that itself contains
				// "###" splits into more than two parts and is skipped at write-back.
				keys.add(column.getKey() + "###" + rowIndex);
				//合并数据查询map维度成员，注意，合并后的维度成员针对模型而言是不确定的
				//如行数据存在2个组织 1001，1002，针对某一个列指标而言，实际只需要查询一个组织的数据，但是
				//查询数据模型时候需要查观察模型数据项
				mergeMap(colDimMems, dimMemsForQuery);
				mergeMap(noneDimMembers, dimMemsForQuery);
			}
			//合并所有的行维度
			mergeMap(rowDimMems, dimMemsForQuery);
		}
		log.info("pullFromModel query:"+dimMemsForQuery);
		// A single query covers every row and column. A null datasetId makes the call return null.
		Map<MembersKey, Object> datas = queryOlapData(modelCacheHelper,modelId, templateConfig.getDatasetId(), dimMemsForQuery);
		log.info("pullFromModel datas:"+datas);
		Set<String> currencyCols = templateConfig.getCurrencyColumnKeys();
		// 将查询结果写回数据模型
		for (Entry<MembersKey,List<String>> entry : membersKeytoModelsKey.entrySet()) {
			List<String> keys = entry.getValue();
			MembersKey membersKey = entry.getKey();
			keys.forEach(e -> {
				String[] colAndRow = e.split("###");
				// A key with no stored cell, or whose cell is zero, yields null, and null is
				// written into the field.
				Object data = datas.get(membersKey);
				if(colAndRow.length == 2){
					int index = Integer.parseInt(colAndRow[1]);
					//金额列按单位换算
					if(data instanceof BigDecimal) {
						// Only currency columns are scaled by the page unit. For example, 1500000
						// with unitData 10^4 becomes 150; dividing by a power of ten is exact.
						if (currencyCols != null && currencyCols.contains(colAndRow[0]) && unitData != null) {
							data = ((BigDecimal) data).divide(unitData);
						}
					}
                    Map<String, Object> rowVals = olapData.computeIfAbsent(index, key -> new HashMap<>(16));
					rowVals.put(colAndRow[0], data);
					// The value goes both into the returned map and into the data model field at
					// that row.
					dataModel.setValue(colAndRow[0], data, index);
				}
			});
		}
		
		return olapData;
	}

    /**
     * 查询模型数据，并且将百分数进行转换
     *
     * @param modelId    模型id
     * @param dimMembers 查询多维条件
     * @return
     */
    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper,
                                                 Long modelId, Long datasetId, Map<String, Set<String>> dimMembers) {
        // Defaults to converting rate values to percentages.
        return queryOlapData(modelCacheHelper, modelId, datasetId, dimMembers, true);
    }

    /**
     * 查询模型数据
     *
     * @param modelId    模型id
     * @param dimMembers 查询多维条件
     * @param needChangeRate    是否对百分数进行转换
     *
     * @return
     */
    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper,
                                                 Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers, boolean needChangeRate) {
        // Missing arguments return null, not an empty map, so callers must check the result.
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dimMembers));
        int objectSize = dimensionNums.length;
        String metricMember = null;
        Map<String, MetricDataTypeEnum> metricDataTypeEnumMap = getAllMetricDataTypeEnumMap(modelCacheHelper);
        Map<MembersKey, Object> cellSets = new HashMap<>(16);
        // Zero values are dropped, so a zero cell and a missing cell look the same to callers.
        for (BGCell cell : bgCells) {
            BigDecimal bigDecimal = ConvertUtils.toDecimal(cell.getValue());
            if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Map<String, String> memberMap = cell.getMemberMap();
            // Slot 0 stays null and members start at slot 1 in the dataset's dimension order,
            // matching the MembersKey layout used by getMembersKey.
            Object[] values = new Object[objectSize + 1];
            for (int i = 0; i < dimensionNums.length; i++) {
                String member = memberMap.get(dimensionNums[i]);
                values[i + 1] = member;
                // The metric member picked up here selects the data type conversion below.
                if (SysDimensionEnum.Metric.getNumber().equals(dimensionNums[i])) {
                    metricMember = member;
                }
            }
            Object value = cell.getValue();
            // 按指标的数据类型转换值
            MetricDataTypeEnum metricDataTypeEnum = metricDataTypeEnumMap.get(metricMember);
            if (metricDataTypeEnum != null) {
                // Numeric types listed in AnalyseReportUtil.dataTypes are returned as BigDecimal.
                // Rate values are multiplied by 100 when needChangeRate is set, so a stored 0.25
                // comes back as 25.
                if (bigDecimal != null && AnalyseReportUtil.dataTypes.contains(metricDataTypeEnum.getIndex())) {
                    if (MetricDataTypeEnum.RATE == metricDataTypeEnum && needChangeRate) {
                        value = bigDecimal.multiply(BigDecimal.TEN.pow(2));
                    } else {
                        value = bigDecimal;
                    }
                } else if (MetricDataTypeEnum.DATE == metricDataTypeEnum) {
                    Object dateValue = ConvertUtils.from(value.toString());
                    if (dateValue == null || StringUtils.isEmpty(dateValue.toString())) {
                        Date date = DateTimeUtils.parseToDate(value.toString());
                        if (date != null) {
                            dateValue = value;
                        }
                    }
                    value = dateValue;
                }
            }
            // Values whose metric has no mapped data type keep the raw cell value.
            cellSets.put(new MembersKey(values), value);
        }
        return cellSets;
    }

    /**
     * Maps each Metric member number to its data type enum. Members whose data type index has no
     * enum constant are left out.
     */
    private Map<String, MetricDataTypeEnum> getAllMetricDataTypeEnumMap(IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        List<Member> allMembers = dimension.getAllMembers();
        Map<String, MetricDataTypeEnum> dataTypeEnumMap = new HashMap<>(16);
        allMembers.forEach(e -> {
            MetricDataTypeEnum metricDataType = MetricDataTypeEnum.getByIndex(e.getDatatype());
            if (metricDataType != null) {
                dataTypeEnumMap.put(e.getNumber(), metricDataType);
            }
        });
        return dataTypeEnumMap;
    }

    /**
     * 查询模型数据，同时按行维度收集各层级的数据key
     *
     * @param dataKeyList 按行维度层级收集的数据key
     * @param rowDimKeyList 行维度编码
     * @return
     */
    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                      Map<String, Set<String>> dimMembers, List<Set<String>> dataKeyList,
                                                      List<String> rowDimKeyList) {
        // Unlike queryOlapData, this returns whole IKDCell objects and does no type conversion. It
        // also fills dataKeyList with prefix keys over the row dimensions: with rowDimKeyList
        // [Entity, Account] and a cell for E1/A1, set 0 gets "E1" and set 1 gets "E1!A1".
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<IKDCell> bgCells = queryList_Analyse(new QueryRequest(modelId, datasetId, dimMembers));
        int objectSize = dimensionNums.length;
        Map<MembersKey, IKDCell> cellSets = new HashMap<>(bgCells.size());
        // memberArray is reused for every cell, and its slots follow the order of rowDimKeyList.
        int dimSize = rowDimKeyList.size();
        String[] memberArray = new String[dimSize];
        int dimCount = 0;
        StringBuilder dataKey = new StringBuilder();
        for (IKDCell cell : bgCells) {
            // Zero decimal cells are skipped, as in queryOlapData.
            if (cell.getValue().isDecimal() && cell.getValue().getDecimal().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            dimCount = 0;
            IKDCellMeta meta = cell.getMeta();
            Object[] values = new Object[objectSize + 1];
            for (int i = 0; i < dimensionNums.length; i++) {
                String member = meta.getNumber()[i];
                values[i + 1] = member;
                if (dimCount < dimSize) {
                    // A dimension's position in rowDimKeyList decides its slot; dimensions not in
                    // that list are ignored.
                    int index = rowDimKeyList.indexOf(dimensionNums[i]);
                    if (index != -1) {
                        memberArray[index] = member;
                    }
                }
            }
            // The builder is cleared for each cell and then grows one "!"-joined segment at a
            // time, so set i receives the prefix made of the first i+1 row members.
            dataKey.setLength(0);
            for (int i = 0; i < memberArray.length; i++) {
                String member = memberArray[i];
                if (dataKey.length() != 0) {
                    dataKey.append("!");
                }
                dataKey.append(member);
                Set<String> dataKeys;
                // dataKeyList grows on demand, so callers may pass an empty list.
                if (dataKeyList.size() <= i) {
                    dataKeys = new HashSet<>(16);
                    dataKeyList.add(dataKeys);
                } else {
                    dataKeys = dataKeyList.get(i);
                }
                dataKeys.add(dataKey.toString());
            }
            // Besides the member values, the key also carries the cell key, the member numbers and
            // the cell's detail.
            cellSets.put(new MembersKey(values, cell.getKey(), cell.getMeta().getNumber(), cell.getDetail()), cell);
        }
        return cellSets;
    }

    /**
     * 获取模板配置中隐藏维度的成员编码
     * @param modelCacheHelper
     * @param templateConfig
     * @return 维度编码对应成员编码
     */
    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper,
                                                               EntryTemplateConfig templateConfig) {
        // Turns the template's hidden dimension member ids into member numbers. A member missing
        // from the cache is silently dropped.
        Map<String, String> memberMap = new HashMap<>(16);
        log.info("getHideDimMembersFromTempConfig\uff1agetHiddenDimMemMap=",
                SerializationUtils.toJsonString(templateConfig.getHiddenDimMemMap()));
        for (Entry<String, Long> entry : templateConfig.getHiddenDimMemMap().entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member == null) {
                continue;
            }
            memberMap.put(entry.getKey(), member.getNumber());
        }
        return memberMap;
    }

    /**
     * 获取指标列或计算列映射的维度成员
     * @param modelCacheHelper
     * @param column
     * @param isQueryNumber true:成员编码，false:成员id
     * @return 维度编码对应成员
     */
    public Map<String, String> getDimMembersFromMeasureColumn(IModelCacheHelper modelCacheHelper, BaseColumn column,
                                                              Boolean isQueryNumber) {
        // Only MeasureColumn and CalculateColumn carry dimension mappings; any other column yields
        // an empty map. isQueryNumber is unboxed, so it must not be null.
        Map<String, String> memberMap = new HashMap<>(16);
        List<DataMapDimension> dataMap = null;
        if (column instanceof MeasureColumn) {
            dataMap = ((MeasureColumn) column).getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            dataMap = ((CalculateColumn) column).getDataMapDimensions();
        } else {
            return memberMap;
        }
        log.info("getDimMembersFromMeasureColumn\uff1bdataMap=", SerializationUtils.toJsonString(dataMap));
        for (DataMapDimension dataMapDimension : dataMap) {
            // Mappings whose dimension id is not in the cache are skipped.
            Dimension dim = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
            if (dim == null) {
                continue;
            }
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();
            // In number mode a member missing from the cache is skipped; in id mode the stored id
            // is written as a string without any lookup.
            if (isQueryNumber) {
                Member member = modelCacheHelper.getMember(dim.getNumber(), dimensionRememberId);
                if (member == null) {
                    continue;
                }
                memberMap.put(dim.getNumber(), member.getNumber());
                continue;
            }
            memberMap.put(dim.getNumber(), String.valueOf(dimensionRememberId));
        }
        return memberMap;
    }

    /**
     * 按维度编码顺序创建 MembersKey
     *
     * @param dimMembers
     * @param dimensionNums
     * @return
     */
    public MembersKey getMembersKey(Map<String, String> dimMembers, String[] dimensionNums) {
        // Slot 0 is left null and members fill slots from 1 in the order of dimensionNums, the
        // same layout as the List overload and queryOlapData.
        String[] metaData = new String[dimensionNums.length + 1];
        int in = dimensionNums.length;
        for (int i = 0; i < in; i++) {
            metaData[i + 1] = dimMembers.get(dimensionNums[i]);
        }
        return new MembersKey(metaData);
    }

	/**
	 * Adds each source member to the set for its dimension. For example, source {Entity:E1} merged
	 * into {Entity:{E2}} gives {Entity:{E1,E2}}. A null map on either side does nothing.
	 */
	public void mergeMap(Map<String, String> source,Map<String, Set<String>> target){
		if(target == null || source == null){
			return;
		}
		for (Entry<String, String> entry : source.entrySet()) {
			Set<String> values = target.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
			values.add(entry.getValue());
		}
	}
			    		
    /**
     * 获取隐藏维度的成员id，维度变量按当前上下文替换
     * @param cacheTemplateData 模板缓存数据
     * @param modelCacheHelper
     * @param allDimVarSetting 维度变量
     * @return 维度编码对应成员id
     */
	public Map<String,Long> getHiddenDimMemMap(String cacheTemplateData, 
			IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting){
		
		// Reads the template cache JSON as a list of TempDimConfig. Only entries on the
		// hidden-dimension panel with a non-empty member id produce a result, and an empty string
		// gives an empty map.
		Map<String,Long> result = new HashMap<>(16);
		
		if(StringUtils.isEmpty(cacheTemplateData)){
			return result;
		}
		
		List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(cacheTemplateData, TempDimConfig.class);
			
		String dimNum = "";

		for(TempDimConfig dimMap : allList){
			if(!TempDimConfigType.HIDEDIM.getValue().equals(dimMap.getPanel())){
				continue;
			}
			dimNum = dimMap.getDimensionNumber();
			String memberId = dimMap.getMemberId();
			String memberNum = dimMap.getMemberNumber();
            if(StringUtils.isEmpty(memberId)){
                continue;
            }
			try{
				// The stored id is the default. For a variable dimension, the callback replaces it
				// with the id of the member resolved from the current variable settings.
				Pair<Long, Long> memberInfo = new Pair<>(Long.parseLong(memberId), null);
				//检查变量,编码成员是静态名称，需要通过当前上下文拿到维度正确id
				if(allDimVarSetting != null && dimMap.isVar()){
					ApplyTemplateUtils.changeVar(modelCacheHelper, memberNum, allDimVarSetting, dimNum,
							member -> memberInfo.setKey(member.getId()));
				}
				result.put(dimNum,memberInfo.getKey());
			}catch(NumberFormatException e){
				log.error(e);
				throw new KDBizException(ResManager.loadResFormat("隐藏维度成员id参数不合法：%1 id: %2", "BgApplyBillUtils_0", "epm-eb-business", dimNum, memberId));
			}
		}
		
		return result;
	}
	
	public Map<String,String> getHiddenDimMemNumMap(String cacheTemplateData,
			IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting){
		// Resolves the hidden ids to member numbers. Unlike getHideDimMembersFromTempConfig, a
		// member missing from the cache raises a business exception instead of being skipped.
		Map<String, String> dimMembers = new HashMap<>(16);
		Map<String, Long> hiddenDimMemMap = getHiddenDimMemMap(cacheTemplateData, modelCacheHelper, allDimVarSetting);
		for (Entry<String, Long> hiddenDimMember : hiddenDimMemMap.entrySet()) {
			String dimKey = hiddenDimMember.getKey();
			Long memberId = hiddenDimMember.getValue();
			Member member = modelCacheHelper.getMember(dimKey, memberId);
			if(member == null){
				throw new KDBizException(ResManager.loadResFormat("体系缓存中未获取到隐藏维%1的成员。", "BgApplyBillUtils_1", "epm-eb-business",dimKey));
			}
			dimMembers.put(dimKey, member.getNumber());
		}
		return dimMembers;
	}
	
	public Map<String,Object> getMainEntityInfoByTemplate(Long templateId, IModelCacheHelper modelCacheHelper,
															 Map<String, Map<String, String>> allDimVarSetting){
		// The result has two entries: "col", the main-entry columns whose category is "h" after
		// variables are substituted, and "table", the entity table mapped under "mainentryentity".
		// A null or zero template id returns an empty map.
		Map<String,Object> mainEntityInfo = new HashMap<>(16);
		if(templateId == null || templateId == 0){
			return mainEntityInfo;
		}
		List<BaseColumn> mainCols = new ArrayList<>(16);
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId);
		ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper,allDimVarSetting);
		Collection<BaseColumn> columns = columnList.getColumns();
		if(columns != null){
			mainCols = columns.stream().filter(ee -> ("h").equals(ee.getCategory()))
					.collect(Collectors.toList());
		}
		mainEntityInfo.put("col", mainCols);
		Map<String, String> entityTableMap = columnList.getEntityinfomap();
		String table = entityTableMap.get("mainentryentity");
		mainEntityInfo.put("table", table);
		return mainEntityInfo;
	}
	
	/**
	 * 获取模板主表的列维度成员、行维度成员及其他列信息
	 * @param templateId 模板id
	 * @param modelCacheHelper
	 * @param dataModel
	 * @param applyNumbers
	 * @param indexes
	 * @param onlyNotDetail 是否只需要非明细数据
	 * @param allDimVarSetting 维度变量
	 * @return
	 */
	public Map<String,Map<String,Map<String,String>>> getColRowDimMembers(Long templateId,
			IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set<String> applyNumbers,
			int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting){
		// Passes ignorePullFormModel as false, so pull-from-model measure columns are kept in the
		// "col" result.
		return getColRowDimMembers(templateId, modelCacheHelper, dataModel, applyNumbers, indexes,
                onlyNotDetail, allDimVarSetting, false);
	}
	/**
	 * 获取模板主表的列维度成员、行维度成员及其他列信息
	 * @param templateId 模板id
	 * @param modelCacheHelper
	 * @param dataModel
	 * @param applyNumbers 单据编号
	 * @param indexes
	 * @param onlyNotDetail 是否只需要非明细数据
	 * @param allDimVarSetting 维度变量
	 * @param ignorePullFormModel 是否忽略拉取模型数据的列
     *
	 * @return
	 */
	public Map<String,Map<String,Map<String,String>>> getColRowDimMembers(Long templateId,
																		  IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set<String> applyNumbers,
																		  int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting, Boolean ignorePullFormModel){
		// The result has three keys: "col" maps column key to its dimension members, "row" maps
		// row key to its dimension members, and "other" maps row key to its non-dimension values.
		Map<String,Map<String,Map<String,String>>> colRowDimMembers = new HashMap<>(16);
		if(templateId == null || templateId == 0){
			return colRowDimMembers;
		}
		//1.获取所有列
		Map<String, Object> mainEntityInfo = getMainEntityInfoByTemplate(templateId, modelCacheHelper, allDimVarSetting);
		List<BaseColumn> columns =  (List<BaseColumn>) mainEntityInfo.get("col");
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> otherCols = new ArrayList<>(16);
        // Dimension columns supply row members and all others go to otherCols. The condition reads
        // as Cal, or (Measure and not (ignoring and pull-from-model)), so Cal columns are always
        // kept as measures.
        for (BaseColumn column : columns){
            if(column.getType() == ColumnEnum.Dimension
                    || column.getType() == ColumnEnum.RelationDimension){
                dimensionCols.add(column);
            }else {
                otherCols.add(column);
                //拉模型数据的列跳过
                if(ColumnEnum.Cal == column.getType()
						|| ColumnEnum.Measure == column.getType() && !(ignorePullFormModel && column.getIspullfrommodel())) {
                    measureCols.add(column);
                }
            }
        }
        //2.获取所有列的维度成员信息
        colRowDimMembers.put("col", getAllColDimMembers(measureCols, modelCacheHelper, true));
        //3.获取所有行的维度成员信息
		Map<String, Map<String, String>> allRowDimMembers = new HashMap<>(16);
		Map<String, Map<String, String>> otherRowInfo = new HashMap<>(16);
		//优先从单据中获取
		if(indexes != null && indexes.length != 0 && dataModel != null
				&& checkHasProperty(dataModel, dimensionCols) && checkHasProperty(dataModel, otherCols)){
            for (int index : indexes) {
                // On this path the row keys are the model's row indexes as strings, and the
                // "other" keys are the plain column keys.
                allRowDimMembers.put(String.valueOf(index), getRowDimMems(modelCacheHelper, dataModel, dimensionCols, index));
                otherRowInfo.put(String.valueOf(index), getRowInfos(dataModel, otherCols, index));
            }
        }else if(applyNumbers != null && applyNumbers.size() != 0){
            // On the database path the row keys are sequential counters starting at "0", and the
            // "other" keys are "f" plus the column key.
            getAllRowInfosInDataBase(applyNumbers, modelCacheHelper, mainEntityInfo.get("table").toString(),
                    dimensionCols, allRowDimMembers, otherCols, otherRowInfo, onlyNotDetail);
        }
        colRowDimMembers.put("row", allRowDimMembers);
        colRowDimMembers.put("other", otherRowInfo);
		return colRowDimMembers;
	}
	
	public Map<String, Map<String, String>> getAllColDimMembers(List<BaseColumn> measureCols,
			IModelCacheHelper modelCacheHelper, Boolean isQueryNumber){
		// Each measure column key maps to its dimension members, in number or id form according to
		// isQueryNumber.
		Map<String, Map<String, String>> allColDimMembers = new HashMap<>(16);
		if(measureCols == null){
			return allColDimMembers;
		}
		measureCols.forEach(e ->{
			String key = e.getKey();
			Map<String, String> dimMembers = getDimMembersFromMeasureColumn(modelCacheHelper, e, isQueryNumber);
			allColDimMembers.put(key, dimMembers);
		});
		return allColDimMembers;
	}

    private Map<String, String> getRowInfos(IDataModel dataModel, List<BaseColumn> otherCols, int index) {
        // Values are stored as strings, and null fields are left out.
        Map<String, String> rowInfos = new HashMap<>(16);
        String key = null;
        for (BaseColumn otherCol : otherCols){
            key = otherCol.getKey();
            Object value = dataModel.getValue(key, index);
            if(value != null){
                rowInfos.put(key, value.toString());
            }
        }
        return rowInfos;
    }

    private void getAllRowInfosInDataBase(Set<String> applyNumbers, IModelCacheHelper modelCacheHelper,
                                          String table, List<BaseColumn> dimensionCols, Map<String, Map<String, String>> rowDimMembers,
                                          List<BaseColumn> otherCols, Map<String, Map<String, String>> rowOtherInfos, Boolean onlyNotDetail) {
        // 维度编码对应字段名
        Map<String, String> dimensionMap = new HashMap<>(16);
        // Maps dimension number to main table field "f"+columnKey. A relation column whose
        // dimension is not cached gets a null dimension number.
        List<String> otherColFields = new ArrayList<>(16);
        dimensionCols.forEach(e ->{
            String key = "f" + e.getKey();
            if(e instanceof DimensionColumn){
                dimensionMap.put(((DimensionColumn)e).getDimNumber(), key);
            }else{
                dimensionMap.put(getRelationDimensionNumber((RelationDimensionColumn)e, modelCacheHelper), key);
            }
        });
        otherCols.forEach(e ->{
            String key = "f" + e.getKey();
            otherColFields.add(key);
        });
        // One placeholder per bill number is appended, e.g. three numbers give "(?,?,?)", and the
        // numbers are bound as parameters. The caller has already made sure the set is not empty.
        String sql = getQuerySql(dimensionMap, otherColFields, table) + applyNumbers.stream()
                .map(e -> "?").collect(Collectors.joining(",", "(", ")"));
        // Keeps only rows whose data type is one of the two non-detail types.
        if(onlyNotDetail){
            sql += " and main.fdatatype in ('" + EntityRowDataType.NEW_NOTDETAIL.getNumber() +
                    "', '" + EntityRowDataType.EDIT_NOTDETAIL.getNumber() + "')";
        }
        DataSet dataSet = DB.queryDataSet("queryApplyMainData", DBRoute.of("epm"), sql, applyNumbers.toArray());
        // No rows leaves both output maps unchanged.
        if(dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()){
            return;
        }
        Row row = null;
        Map<String, String> dimMembers;
        int index = 0;
        while (dataSet.hasNext()){
            row = dataSet.next();
            dimMembers = new HashMap<>(16);
            for (String dimNum : dimensionMap.keySet()){
                // Reads the alias dimNum+"number" that getQuerySql gives each joined member
                // number.
                String member = row.getString(dimNum + "number");
                dimMembers.put(dimNum, member);
            }
            rowDimMembers.put(String.valueOf(index), dimMembers);
            Map<String, String> otherInfos = new HashMap<>(16);
            for (String otherColField : otherColFields){
                String fieldInfo = row.getString(otherColField);
                otherInfos.put(otherColField, fieldInfo);
            }
            rowOtherInfos.put(String.valueOf(index), otherInfos);
            index++;
        }
    }

    /**
     * Builds "select innerX.fnumber as Xnumber..., main.f1, main.f2 from table as main inner join
     * T as innerX on innerX.fid = main.field ... where main.fbillnumber in". System dimensions
     * join their own member tree table, and any other dimension joins t_eb_structofdefined.
     */
    private String getQuerySql(Map<String, String> dimensionMap, List<String> otherColFields, String table) {
        List<String> queryFields = new ArrayList<>(16);
        StringBuilder joinTables = new StringBuilder();
        dimensionMap.forEach((key, value) ->{
            String tableKey = "inner" + key;
            queryFields.add(tableKey + ".fnumber as " + key + "number");
            String joinTable = null;
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(key);
            if(dimensionEnum == null){
                joinTable = "t_eb_structofdefined";
            }else{
                joinTable = dimensionEnum.getMemberTreetable();
            }
            joinTables.append(" inner join ").append(joinTable);
            joinTables.append(" as ").append(tableKey);
            joinTables.append(" on ").append(tableKey); //内连接t_xxx as innerxxx on innerxxx.fid = main.fdimensionx
            joinTables.append(".fid = main.").append(value);
        });
        String otherFieldSql = null;
        // The joining prefix and separator both start with ", main.", so fields [fa, fb] become ",
        // main.fa, main.fb ".
        if(otherColFields.size() != 0){
            // ", main.fcolnum, main.flocatem " 整串格式
            otherFieldSql = otherColFields.stream()
                    .collect(Collectors.joining(", main.", ", main.", " "));
        }
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append(String.join(",", queryFields))
                .append(StringUtils.isEmpty(otherFieldSql) ? " " : otherFieldSql)
                .append("from ").append(table).append(" as main ")
                .append(joinTables).append(" where main.fbillnumber in ");
        return stringBuilder.toString();
    }

    private Boolean checkHasProperty(IDataModel dataModel, List<BaseColumn> dimensionCols) {
        // Returns false as soon as a column key is not a property of the entity type; an empty
        // list returns true.
        DynamicObjectType dynamicObjectType = dataModel.getDataEntity().getDynamicObjectType();
        for (BaseColumn dimensionCol : dimensionCols) {
            String key = dimensionCol.getKey();
            if(dynamicObjectType.getProperty(key) == null){
                return false;
            }
        }
        return true;
    }

    public String getRelationDimensionNumber(RelationDimensionColumn column, IModelCacheHelper modelCacheHelper) {
		// Returns null when the column's dimension is not in the cache.
		long dimensionId = column.getDimensionId();
		Dimension dimension = modelCacheHelper.getDimension(dimensionId);
		if(dimension == null){
			return null;
		}
		return dimension.getNumber();
	}
	
	/**
     * 从当前单据-中获取，网格里的每行数据的维度信息
     * @param modelCacheHelper
     * @param dataModel
     * @param columns
     * @param rowIndex
     * @return
     */
    public Map<String, String> getRowDimMems(IModelCacheHelper modelCacheHelper,IDataModel dataModel,
    		List<BaseColumn> columns, int rowIndex){
        // Each dimension column must hold a reference object at the row; its "number" is stored
        // under the dimension number. Relation columns are skipped when no cache helper is given,
        // and empty cells are left out.
        Map<String, String> dimMembers = new HashMap<>(16);
        for(BaseColumn column : columns){
        	String disKey = column.getKey();
			String dimNumber = null;
        	if(column instanceof DimensionColumn){
        		dimNumber = ((DimensionColumn) column).getDimNumber();
			}else if(column instanceof RelationDimensionColumn){
				if(modelCacheHelper != null) {
					dimNumber = modelCacheHelper.getDimension(((RelationDimensionColumn) column).getDimensionId()).getNumber();
				}
        	}
        	DynamicObject dynamicObject = (DynamicObject) dataModel.getValue(disKey , rowIndex);
        	if(dimNumber != null && dynamicObject != null){
				dimMembers.put(dimNumber, dynamicObject.getString("number"));
			}
		}
        return dimMembers;
    }
    
    public MembersKey getMembersKey(Map<String, String> dimMembers,List<Dimension> dimensions){
        // Same layout as the String[] overload, with the order taken from the Dimension list.
        String[] metaData = new String[dimensions.size() + 1];
        int in = dimensions.size();
        for (int i = 0; i < in; i++) {
        	metaData[i+1] = dimMembers.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(metaData);
    }
	
	/**
	 * 打开引入页面
	 * @param formPlugin 插件当前表单
	 * @param formView
	 * @param enableCols
	 * @param templates
	 * @param billNo
	 * @param modelId
	 * @param schemeAssignDimGroup 任务分派id
	 */
	public void openMainEntryImportPage(IFormPlugin formPlugin, IFormView formView,
                                        Map<Long, List<String>> enableCols, Map<String, Long> templates,
                                        String billNo, Long modelId, SchemeAssignDimGroup schemeAssignDimGroup) {
		// The template map and the column configuration are byte-serialized into the parameters so
		// the import form can read them back.
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("model", modelId);
		customParams.put("billNo", billNo);
		customParams.put("templates", ObjectSerialUtil.toByteSerialized(templates));
		customParams.put("colConfig", ObjectSerialUtil.toByteSerialized(enableCols));
		String caption = ResManager.loadKDString("引入", "BgApplyBillPlugin_45", "epm-eb-business", new Object[]{});
		String plugin = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillDataImportPlugin";
		String actionId = "mainEntryImport";
		// actionId "mainEntryImport" is what the caller's close callback receives.
		showImportBasePage(formView, formPlugin, caption, plugin, actionId, customParams, schemeAssignDimGroup);
	}

	public void showImportBasePage(IFormView formView, IFormPlugin formPlugin, String caption,
                                   String plugin, String actionId, Map<String,Object> customParams,
								   SchemeAssignDimGroup schemeAssignDimGroup) {
		// Opens the shared "epm_import" form as a modal dialog.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(caption);

		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		// The plugin list of the cached form config is cleared before it is attached, so the
		// custom plugin added next is the only plugin registered on the dialog.
		formConfig.getPlugins().clear();
		showParameter.setFormConfig(formConfig);

		showParameter.addCustPlugin(plugin);
		// The callback sends the close event back to formPlugin under actionId.
		CloseCallBack callBack = new CloseCallBack(formPlugin, actionId);
		// Writes into the caller's customParams map, adding the Base64-serialized assignment
		// group.
		customParams.put("schemeAssignDimGroup", SerializationUtils.serializeToBase64(schemeAssignDimGroup));
		showParameter.setCustomParams(customParams);
		showParameter.setCloseCallBack(callBack);
		formView.showForm(showParameter);
	}
	
	/**
	 * 根据模型id,查找所有的业务单元
	 * @param modelId 模型id
	 * @return
	 */
	public Set<java.lang.Long> queryBizByModel(Long modelId){
		// Returns null for a null or zero model id; otherwise it returns the ids of
		// eb_businessmodel records whose model equals modelId.
		Set<Long> set = new HashSet<>();
		QFilter Qf1 = new QFilter("model", "=", modelId);
		if(modelId == null || modelId == 0){
			return null;
		}
		DynamicObjectCollection collection = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{Qf1});
		for(DynamicObject object : collection){
			set.add(object.getLong("id"));
		}
		return set;
	}
	
	/**
	 * 通过任务分派 获取->任务分派记录关联组织
	 * 然后对比组织，看是否在行业模板列表中有数据，如果有则，返回内容
	 * @param orgId 当前组织
	 * @param schemeId 当前任务方案
	 * @param modelId 模型内码
	 * @return
	 */
	public Set<java.lang.Long> getTemplateByOrg(Long orgId,Long schemeId,Long modelId){

		// For each apply record of the scheme, the record's org is expanded by its orgrange scope
		// in the Entity dimension. If orgId is in that expansion, the record's applytemplate is
		// added. A null record list gives an empty set.
		Set<Long> set = new HashSet<>(16);
		DynamicObjectCollection applyRecords = ReportSchemeService.getInstance().getApplyRecordsByScheme(schemeId);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if(applyRecords != null){
			for(DynamicObject applyRecord : applyRecords){
				int orgrange = applyRecord.getInt("orgrange");
				String orgnumber = applyRecord.getString("org.number");
				List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgnumber, orgrange);
				for(Member member : members){
					if(member.getId().equals(orgId)){
						set.add(applyRecord.getLong("applytemplate"));
						break;
					}
				}
			}
		}
		return set;
	}
	
	public String getDimOrRelateDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
		// Only dimension and relation dimension columns have a number; any other column type
		// raises a business exception.
		String number = null;
		if(column instanceof DimensionColumn) {
			number = ((DimensionColumn) column).getDimNumber();
		}else if(column instanceof RelationDimensionColumn) {
			number = getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
		}else {
			throw new KDBizException(ResManager.loadKDString("其他类型的列无法获取维度编码。", "BgApplyBillUtils_2", "epm-eb-business", new Object[] {}));
		}
		return number;
	}
	
	/**
	 * 获取模板配置中的，维度col与维度的对应
	 * @param templateConfig
	 * @param modelCacheHelper
	 * @return 维度列和对应的维度编码
	 */
	public Map<String, String> getDimColumnNumbers(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper){
		// Maps column key to dimension number. Collectors.toMap rejects null values and duplicate
		// keys, so a relation column whose dimension is not cached raises NullPointerException and
		// a repeated key raises IllegalStateException.
		List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
		return entryColumns.stream().filter(e -> {
			return e instanceof DimensionColumn || e instanceof RelationDimensionColumn;
		}).collect(Collectors.toMap(BaseColumn::getKey, e -> getDimOrRelateDimNumber(e, modelCacheHelper)));	
	}
	

	/**
	 * 获取维度的None值，作为补位数据
	 * @param hideDimMembers 隐藏维度number对应成员key
	 * @param colDimMembers 列维度
	 * @param rowDimMembers 行维度
	 * @return
	 */
	public Map<String, String> getDefaultAddDimMembers(List<Dimension> dimensionList, Map<String, String> hideDimMembers, Map<String, String> colDimMembers, Map<String, String> rowDimMembers){
		// Returns a None member for each dataset dimension that none of the three maps covers. For
		// example, dataset dimensions [Entity, Account, Year, D4] with hidden {Year}, column
		// {Account} and row {Entity} give {D4: D4's None number}.
		Map<String, String> defaultDimMembers = new HashMap<>(16);
		dimensionList.forEach(e -> {
            String number = e.getNumber();
            if(!hideDimMembers.containsKey(number) && !colDimMembers.containsKey(number) && !rowDimMembers.containsKey(number)){
                String memNumber = e.getNoneNumber();
                defaultDimMembers.put(number, memNumber);
            }
        });
		return defaultDimMembers;
	}
	
	/**
	 * 删除报表关联维度成员
	 * @param billIds
	 */
	public void deleteDimQuote(Set<Long> billIds){
		// Null or empty input does nothing. Otherwise it asks MemberQuoteService to delete the
		// member quotes of these bills under the ApplyBill resource type.
		if(billIds == null || billIds.size() == 0){
			return;
		}
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
				"delete", new Object[] { MemberQuoteResourceEnum.ApplyBill.getType(), billIds});
	}
	
	/**
	 * 删除单据的业务数据
	 * @param templateInBill
	 */
	public void deleteBillEntryData(Map<String, Set<Long>> templateInBill){
		// Keys are bill numbers and values are template ids. Each template's entry table, p1 of
		// the pair, is cleared of rows with those bill numbers.
		Set<String> billNos = templateInBill.keySet();
		Set<Long> templates = new HashSet<>(16);
		templateInBill.values().forEach(templates::addAll);
		Map<Long, kd.epm.eb.common.Pair<String,String>> tempEntryTable = ApplyTemplateUtils.getTempEntryTable(templates);
		List<String> tables = tempEntryTable.values().stream().map(tab -> tab.p1).collect(Collectors.toList());
		String preSql = "delete from ";
		List<Object> params = new ArrayList<>(billNos);
		// The IN list always gets at least one placeholder, so an empty bill set becomes "(?)"
		// with a single bound empty string.
		if(params.isEmpty()){
			params.add("");
		}
		String nextSql = " where fbillnumber in " + params.stream()
				.map(e -> "?").collect(Collectors.joining(",", "(", ")"));
		for (String table : tables){
			// Templates without an entry table name are skipped.
			if(table != null && !StringUtils.isEmpty(table)){
                executeSql(preSql + table + nextSql, params.toArray());
            }
		}
	}

	/**
	 * All deletes run on the "epm" route.
	 */
	private void executeSql(String sql, Object[] params) {
		DB.execute(DBRoute.of("epm"), sql, params);
	}

	/**
	 * 清除单据填报数据
	 * @param bills      单据编号对应模板id
	 * @param schemeAssignRecordIdToMapBills 分派维度组合对应的单据编号
	 * @param modelCacheHelper
	 * @param dataModel
	 * @param onlyAdded  只清除新增的数据
	 */
	public void clearBillOlapData(Map<String, Set<Long>> bills, Map<SchemeAssignDimGroup, Set<String>> schemeAssignRecordIdToMapBills,
								  IModelCacheHelper modelCacheHelper, IDataModel dataModel, Boolean onlyAdded) {
		// Writes null values to every model cell that these bills' templates address, for all
		// non-hidden measure columns. The cells are grouped by dataset and saved once per dataset
		// at the end.
		Map<Long,List<OlapDataEntry>> dataEntryMap = new HashMap<>(16);
		Set<Long> templates = new HashSet<>(16);
		Long userId = UserUtils.getUserId();
		bills.values().forEach(templates::addAll);
		// Only the cache data and dataset id of each template are needed here.
		DynamicObjectCollection templateInfos = QueryServiceHelper.query("eb_applytemplate", "id, cachedata_tag, dataset_id",
				new QFilter[]{new QFilter("id", "in", templates)});
		if(templateInfos == null || templateInfos.size() == 0){
			return;
		}
		Map<Long, DynamicObject> templateConfigMap = templateInfos.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (n1, n2) -> n2));
        Set<Long> allTemps = new HashSet<>(16);
        Map<SchemeAssignDimGroup, Set<Long>> schemeAssignRecordIdMapTemps = new HashMap<>(16);
        // 计算方案分派记录下单据编号与套用单据对应的模板，同时缓存所有的模板id
        schemeAssignRecordIdToMapBills.forEach((schemeAssignDimGroup, billNums) -> {
            billNums.forEach(billNum -> {
                Set<Long> tempIds = bills.get(billNum);
                if(tempIds != null){
                    Set<Long> temps = schemeAssignRecordIdMapTemps.computeIfAbsent(schemeAssignDimGroup, key ->  new HashSet<>(16));
                    temps.addAll(tempIds);
                    allTemps.addAll(tempIds);
                }
            });
        });
        ApplyTemplateColCfgService colCfgService = ApplyTemplateColCfgService.getInstance();
        // The column configuration is read for the APPLY bill type's form.
        FormTypeEnum formTypeEnumByBillType = colCfgService.getFormTypeEnumByBillType(ApplyBillType.APPLY.getNumber());
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> templateColConfigMap = colCfgService
                .queryColCfgMapByTemplateIds(new ArrayList<>(allTemps), formTypeEnumByBillType);
        // 计算单据编号对应的模板
        schemeAssignRecordIdMapTemps.forEach((schemeAssignDimGroup, tempIds) -> {
            // Variable settings come from the assignment group, so hidden and column members are
            // resolved for that group's context.
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            Set<String> refBillNums = schemeAssignRecordIdToMapBills.get(schemeAssignDimGroup);
            // 针对分派记录下的单据，按所有模板清空数据
            for (Long templateId : templates) {
                DynamicObject template = templateConfigMap.get(templateId);
                if(template == null){
                    continue;
                }
                // 获取非隐藏列
                Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = templateColConfigMap.get(templateId);
                Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
                // Only columns whose edit-type setting is not HIDE are cleared.
                List<String> enableViewCols = getEnableViewCols(colConfig);
                String templateConfig = template.getString("cachedata_tag");
                if(StringUtils.isEmpty(templateConfig)){
                    continue;
                }
                // 查询隐藏维度
                Map<String, String> hiddenDimMemMap = getHiddenDimMemNumMap(templateConfig, modelCacheHelper, varInfo);
                // 查询行列维度
                Map<String, Map<String, Map<String, String>>> colRowDimMembers = getColRowDimMembers(templateId,
                        modelCacheHelper,dataModel, refBillNums, null, onlyAdded, varInfo, true);
                Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
                Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
                // A template with no measure columns or no matching rows adds nothing.
                if(cols.size() == 0 || rows.size() == 0){
                    continue;
                }
                Long datasetId = template.getLong("dataset_id");
                // Entries are grouped per dataset, since each save targets a single dataset.
                List<OlapDataEntry> dataEntries = dataEntryMap.computeIfAbsent(datasetId, k -> new ArrayList<>(16));
                // 补全缺少的维度成员
				List<Dimension> datasetDimensions = modelCacheHelper.getDimensionList(datasetId);
				for (Map<String, String> row : rows.values()) {
					for (Entry<String, Map<String, String>> entry : cols.entrySet()) {
						String colKey = entry.getKey();
						if (!enableViewCols.contains(colKey)) {
							continue;
						}
						Map<String, String> col = entry.getValue();
						OlapDataEntry dataEntry = new OlapDataEntry();
						// Precedence matches updateMeasureValue: hidden first, then row, then
						// column.
						Map<String, String> dimGroup = new HashMap<>(hiddenDimMemMap);
						dimGroup.putAll(row);
						dimGroup.putAll(col);
						// Default members are put last and only cover dimensions that no hidden, row
						// or column member maps.
						dimGroup.putAll(getDefaultAddDimMembers(datasetDimensions, hiddenDimMemMap, col, row));
						dataEntry.setDimMemMap(dimGroup);
						// A null value is what clears the addressed cell.
						dataEntry.setValue(null);
						dataEntries.add(dataEntry);
					}
				}
			}
        });
		// One save per dataset, made as the current user.
		dataEntryMap.forEach((key,value) -> saveOlapData(value, key, userId, modelCacheHelper));
	}
	
	/**
	 * 获取非隐藏的列
	 * @param colConfig
	 * @return
	 */
	public List<String> getEnableViewCols(Map<String, ColCfgPropEnum> colConfig){
		// Keeps every column key whose setting is anything other than HIDE.
		List<String> cols = new ArrayList<>(16);
		for(Entry<String, ColCfgPropEnum> colConfigDetail : colConfig.entrySet()){
			String key = colConfigDetail.getKey();
			ColCfgPropEnum value = colConfigDetail.getValue();
			if(ColCfgPropEnum.HIDE == value){
				continue;
			}
			cols.add(key);
		}
		return cols;
	}
	
	/**
	 * 获取客户化过滤条件范围所有的成员，并且根据数据集过滤数据
	 * @param dimensionMemberRanges  过滤范围
	 * @param modelCacheHelper
	 * @param dataSetId 根据dataset过滤
	 * @param dimNumber 维度编码
	 * @return 返回当前维度经过范围与数据集过滤后的成员
	 */
	public List<String> getMemberRanges(List<DimensionMemberRange> dimensionMemberRanges,
			IModelCacheHelper modelCacheHelper, Long dataSetId, String dimNumber) {
		// Intersects the leaf members of the ranges with the members of the dataset's view for
		// this dimension. For example, range {A1,A2,A3} and view {A2,A3,A4} give A2 and A3. A view
		// with no members gives an empty list.
		List<String> memNumbers = new ArrayList<>(16);
		memNumbers.addAll(getAllMembersInRange(dimensionMemberRanges, modelCacheHelper, dimNumber));
		Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, dimNumber);
		List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
		if(members != null && members.size() != 0){
			List<String> memInDataSet = members.stream()
					.map(BaseCache::getNumber).collect(Collectors.toList());
			memNumbers.retainAll(memInDataSet);
		}else{
			memNumbers.clear();
		}
		return memNumbers;
	}
	
	private Set<String> getAllMembersInRange(List<DimensionMemberRange> dimensionMemberRanges,
			IModelCacheHelper modelCacheHelper, String dimNum){
		// Each range's scope string is parsed as an int, and a non-numeric scope throws
		// NumberFormatException. Only leaf members are collected, and the set removes duplicates
		// across ranges.
		Set<String> memNums = new HashSet<>(16);
		if(dimensionMemberRanges != null){
			dimensionMemberRanges.forEach(e ->{
				int scope = Integer.parseInt(e.getScope());
				List<Member> members = modelCacheHelper.getMember(dimNum, e.getNumber(), scope);
				members.forEach(h ->{
					if(h.isLeaf()){
						memNums.add(h.getNumber());
					}
				});
			});
		}
		return memNums;
	}
	
	/**
	 * 从汇报单据中获取审批链
	 * @param billObj
	 * @return
	 */
	public CentralAppChain getChainFromCollectBill(DynamicObject billObj){
        // An empty auditpath gives an empty chain; otherwise the JSON is parsed into a
        // CentralAppChain.
        String auditPath = billObj.getString("auditpath");
        CentralAppChain chain;
        if(StringUtils.isEmpty(auditPath)){
            chain = new CentralAppChain();
        }else{
            chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
        }
        return chain;
    }


	/**
	 *  按主体和账户过滤模板数据
	 * @param allRowData
	 * @param templateConfig
	 * @param entitySet
	 * @param accountSet
	 * @param needClearNotDetail 是否清除非明细数据，true:清除非明细数据
	 */
	public void filterDataByAccountAndOrg(List<Object[]> allRowData, EntryTemplateConfig templateConfig,
                                          Set<Long> entitySet, Set<Long> accountSet, boolean needClearNotDetail) {
		// Rows are arrays with the data type string at index 3. A null set means no filtering for
		// that dimension, and when both sets are null the rows are left unchanged.
		Long hidEntityId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
		Long hidAccountId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Account.getNumber());
		Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
		if(entitySet == null && accountSet == null){
			return;
		}
		//隐藏维成员不在范围内时，清除全部数据
		if(hidEntityId != null && entitySet != null && !entitySet.contains(hidEntityId)){
			allRowData.clear();
            return;
		}
		if(hidAccountId != null && accountSet != null && !accountSet.contains(hidAccountId)){
			allRowData.clear();
            return;
		}
		// With neither an org column nor an account column there is nothing left to check per row.
		if(templateConfig.getOrgColumnKey() == null
				&& templateConfig.getAccountColumnKey() == null){
            return;
        }
		// 行上的主体或账户不在范围内的明细数据需要过滤掉
        Iterator<Object[]> iterator = allRowData.iterator();
		int accontColumnIndex = -1;
		int orgColumnIndex = -1;
		if(templateConfig.getAccountColumnKey() != null){
			accontColumnIndex = columnIndex.get(templateConfig.getAccountColumnKey());
		}
		if(templateConfig.getOrgColumnKey() != null){
			orgColumnIndex = columnIndex.get(templateConfig.getOrgColumnKey());
		}
		Object[] rowData;
		while (iterator.hasNext()){
            rowData = iterator.next();
            String dataType = (String) rowData[3];
            boolean isDetail = EntityRowDataType.isDetailData(dataType);
            boolean notContainAccount = accontColumnIndex > 0 && accountSet != null && !accountSet.contains(rowData[accontColumnIndex]);
            boolean notContainEntity = orgColumnIndex > 0 && entitySet != null && !entitySet.contains(rowData[orgColumnIndex]);
            // Non-detail rows are removed when needClearNotDetail is set. Detail rows are removed
            // when their account or entity id is not in its set, and the ids are compared by
            // equals, so they must be Long to match.
            if((needClearNotDetail && !isDetail) || (isDetail && (notContainAccount || notContainEntity))){
                iterator.remove();
            }
        }
	}

    /**
     * 获取汇报提交时明细数据行上的组织：模板id -> 单据编号 -> 组织id集合
     * 		非套用单据的数据行统一放在key为"0"的集合中
     * @param detailData 对应模板的数据详情集合
     * @param allTemplateConfig 所有的模板配置信息
     */
	public Map<Long, Map<String, Set<Long>>> selectEntityDataForCollectBillSubmit(Map<String, List<Object[]>> detailData,
            Map<String, EntryTemplateConfig> allTemplateConfig){
        // Result is template id, then bill number, then org ids. Business entries are skipped.
        // Rows are arrays with bill type at 1, bill number at 2 and data type at 3.
        Map<Long,Map<String,Set<Long>>> collectBillOrgIds = new HashMap<>(16);
        for(Entry<String, EntryTemplateConfig> tempConfigEntry : allTemplateConfig.entrySet()){
			String entityKey = tempConfigEntry.getKey();
			EntryTemplateConfig tempConfig = tempConfigEntry.getValue();
            if(isBizEntry(entityKey)){
                continue;
            }
            Long entityIdOnHideDim = tempConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
            // 单据编号对应的组织
            Map<String, Set<Long>> allOrgIds = new HashMap<>(16);
            Set<Long> newRowOrgIds = new HashSet<>();
			String orgColumnKey = tempConfig.getOrgColumnKey();
			//获取列维度中entity的索引
            int orgColumnIndex = tempConfig.getColumnIndex().getOrDefault(orgColumnKey, -1);
            List<Object[]> allRowData = detailData.get(entityKey);
            if(allRowData != null){
                allRowData.forEach(rowData ->{
                    String billType = (String) rowData[1];
                    String dataType = (String) rowData[3];
					// 只有明细数据参与汇报，需要检查明细数据行上的组织
                    if(!EntityRowDataType.isDetailData(dataType)){
                        return;
                    }
                    // 若汇报模板上隐藏组织维度有值，以隐藏值为准
					Long orgId = null;
					if (entityIdOnHideDim == null) {
						if (orgColumnIndex != -1) {
							orgId = (Long) rowData[orgColumnIndex];
						}
					} else {
						orgId = entityIdOnHideDim;
					}
                    String billNumber = (String) rowData[2];
                    // An empty bill type counts as an apply bill. Rows of other bill types are
                    // pooled, and the pool is stored under "0" only if it is not empty.
                    boolean isApplyBill = StringUtils.isEmpty(billType) || ApplyBillType.isApplyBill(billType);
                    if(isApplyBill){
                        Set<Long> orgIds = allOrgIds.computeIfAbsent(billNumber, (b) ->new HashSet<>(16));
                        orgIds.add(orgId);
                    }else{
                        newRowOrgIds.add(orgId);
                    }
                });
            }
            if(newRowOrgIds.size() > 0){
                allOrgIds.put("0", newRowOrgIds);
            }
            collectBillOrgIds.put(tempConfig.getTemplateID(),allOrgIds);
        }
        return collectBillOrgIds;
    }

    /**
     * year,version,datatype存在于主表上
     * @param billObj
     * @return
     */
    public Map<String, Long> selectDVYOnBillObj(DynamicObject billObj){
        // Maps the DataType, Year and Version dimension numbers to the ids of the bill's datatype,
        // year and version. All three fields must be set, or getLong on null throws.
        Map<String, Long> dataMap = new HashMap<>();
        DynamicObject year = billObj.getDynamicObject("year");
        DynamicObject version = billObj.getDynamicObject("version");
        DynamicObject datatype = billObj.getDynamicObject("datatype");
        dataMap.put(SysDimensionEnum.DataType.getNumber() , datatype.getLong("id"));
        dataMap.put(SysDimensionEnum.Year.getNumber() , year.getLong("id"));
        dataMap.put(SysDimensionEnum.Version.getNumber() , version.getLong("id"));
        return dataMap;
    }

    public boolean isBizEntry(String entryKey){
        // Business entries are told apart only by the "bizentryentity" key prefix.
        return entryKey.startsWith("bizentryentity");
    }

    /**
     * 不可用成员超过半数时，返回可用成员集合及标志true，否则返回不可用成员集合及标志false
     * @param member 根成员
     * @param containMembIds 包含成员集合
     * @return kd.epm.eb.common.Pair<Boolean,Set<Long>> 是否是包含集合，id集合
     */
    public kd.epm.eb.common.Pair<Boolean,Set<Long>> getControlMembIds(Member member, Set<Long> containMembIds){
        // 不可用的成员id
        Set<Long> membIds = new HashSet<>(16);
        // The counter ends up holding the size of the whole subtree. If more than half of the
        // nodes are disabled, the enabled ids are returned with TRUE; otherwise the disabled ids
        // with FALSE. For example, 10 nodes with 6 disabled gives TRUE with 4 ids, and 7 nodes
        // with 3 disabled gives FALSE, since 3 is not above 7/2 = 3.
        Count membCount = new Count(0);
        checkAndSelectDisableNode(member, containMembIds, membIds, membCount);
        if(member != null && membIds.size() > membCount.getCount()/2){
            // The initial capacity is the expected number of enabled ids.
            Set<Long> resultMembIds = new HashSet<>(membCount.getCount() - membIds.size());
            // Enabled ids are the ones reached by member.iterate that are not in the disabled set.
            member.iterate(child ->{
                if(!membIds.contains(child.getId())){
                    resultMembIds.add(child.getId());
                }
            });
            return new kd.epm.eb.common.Pair<>(Boolean.TRUE, resultMembIds);
        }
        return new kd.epm.eb.common.Pair<>(Boolean.FALSE, membIds);
    }

    /**
     * 递归检查成员，末级成员不在包含集合中或存在不可用子成员时，将该成员加入不可用集合
     * @param member 检查成员
     * @param containMembIds 包含成员集合
     * @param disableMembIds 不可用成员集合
     * @param membCount 成员数量计数器
     * @return boolean 当前成员不可用时返回true
     */
    private boolean checkAndSelectDisableNode(Member member, Set<Long> containMembIds, Set<Long> disableMembIds, Count membCount){
        // Post-order walk. Each child is visited even after one is found disabled, so the counter
        // covers the whole subtree. For example, parent P with leaves L1 (contained) and L2 (not)
        // marks L2 and P, with a count of 3. A null member adds nothing and returns false.
        if(member != null){
            boolean hasChildDisable = false;
            if(!member.isLeaf()){
                for(Member child : member.getChildren()){
                    if(checkAndSelectDisableNode(child, containMembIds, disableMembIds, membCount)){
                        if(!hasChildDisable){
                            hasChildDisable = true;
                        }
                    }
                }
            }
            membCount.add(1);
            // A non-leaf member with no disabled child stays enabled whether or not it is in
            // containMembIds.
            if(hasChildDisable || member.isLeaf() && !containMembIds.contains(member.getId())){
                disableMembIds.add(member.getId());
                return true;
            }
        }
        return false;
    }


	public Map<String, Long> getDimMembList(List<String> dimKeysList, Map<String, String> columnMapDimNum,
                                            Object[] rowVals, Map<String, Integer> columnIndexKey) {
		// Maps each dimension column's dimension number to the member id at that column's index in
		// the row; the value is cast to Long.
		Map<String, Long> dimMembs = new HashMap<>(dimKeysList.size());
		for (String dimColumnKey : dimKeysList){
			String dimNum = columnMapDimNum.get(dimColumnKey);
			dimMembs.put(dimNum, (Long)rowVals[columnIndexKey.get(dimColumnKey)]);
		}
		return dimMembs;
	}

	public Integer formatInt(String dataStr){
		// An empty or null string gives 0; anything else is parsed and throws
		// NumberFormatException if not an integer.
		return StringUtils.isEmpty(dataStr) ? 0 : Integer.parseInt(dataStr);
	}

	public BigDecimal formatBigDecimal(String dataStr){
		// An empty or null string gives ZERO; anything else must be a valid decimal literal.
		return StringUtils.isEmpty(dataStr) ? BigDecimal.ZERO : new BigDecimal(dataStr);
	}

	public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber,
			Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData) {
		// Uses the show info's chain, bill numbers and entity/account scope, and keeps non-detail
		// rows.
		return getCollectData(showInfo.getCentralAppChain(), showInfo.getReportBillNos(), showInfo.getRefedBillNos(),
				billNumber, showInfo.getEntitySet(), showInfo.getAccountSet(), entryTemplateConfig, needBizEnitiyData, false);
	}

	public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber,
			Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
		return getCollectData(showInfo.getCentralAppChain(), showInfo.getReportBillNos(), showInfo.getRefedBillNos(),
				billNumber, showInfo.getEntitySet(), showInfo.getAccountSet(), entryTemplateConfig, needBizEnitiyData, needClearNotDetail);
	}

	/**
	 * 根据汇总单据和套用单据获取参与汇总的所有的数据
	 * @param chain
	 * @param applyBillNumbers
	 * @param refedBillNumbers
	 * @param entryTemplateConfig
	 * @param needBizEnitiyData
	 * @param needClearNotDetail 是否清除非明细数据，true:清除非明细数据
	 * @return
	 */
	public Map<String,List<Object []>> getCollectData(CentralAppChain chain, Set<String> applyBillNumbers,
                                                      Set<String> refedBillNumbers, String currentBillNumber,
                                                      Set<Long> orgIds, Set<Long> accountIds,
                                                      Map<String,EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail){
		// Maps entry key to its loaded rows. The bill set is the chain's bills plus the apply
		// bills, the current bill and the referenced bills, with any empty number removed.
		Map<String,List<Object []>> rowDatas = new HashMap<>(16);
		Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
		centralAppChainsBillSet.addAll(applyBillNumbers);
		if (StringUtils.isNotEmpty(currentBillNumber)) {
			centralAppChainsBillSet.add(currentBillNumber);
		}
		centralAppChainsBillSet.addAll(refedBillNumbers);
		log.info("getCollectData ---- centralAppChainsBillSet: "+ centralAppChainsBillSet +
				" applyBillNumbers: "+ applyBillNumbers + " currentBillNumber:" + currentBillNumber + " refedBillNumbers: "+refedBillNumbers);
		// Only the first apply bill number, in set iteration order, is looked up, and its id is
		// used only for business entries. With no apply bills the id stays 0.
		Long applyBillId = 0L;
		centralAppChainsBillSet.remove("");
		if (applyBillNumbers.size()>0) { // 通过applyBillNumbers获取套用单据的id
			String applyBillNumber = applyBillNumbers.iterator().next();
			applyBillId = (Long) CommonServiceHelper.getValueFromDB("eb_bgapplybill", "id", "billnumber", new Object[]{applyBillNumber});
		}
		for(Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()){
			List<Object[]> collectBillData;
			String entityname = entry.getKey();
			// The columns loaded are the entry columns without dimension text columns, minus those
			// flagged as ignored for the database.
			List<BaseColumn> main_collect = entry.getValue().selectEntryColumnsNoDimText();
			//汇总阶段不需要的列
			main_collect.removeIf(BaseColumn::isIgnoreDB);
			String table = entry.getValue().getEntryTable();
			// Business entries are loaded only when needBizEnitiyData is set; they are neither
			// filtered nor merged.
			if(isBizEntry(entityname)){
				if(!needBizEnitiyData){
					continue;
				}
				collectBillData = ApplyTemplateUtils.getEntityData(table, applyBillId, main_collect); //applyBillId 申请单的绑定关系
			}else{
				// Other entries are loaded for every bill in the set, then filtered by scope and
				// merged in place.
				collectBillData = ApplyTemplateUtils.getBatchBillData(table, centralAppChainsBillSet, main_collect);
				// 过滤非指定账号和主体的数据
				filterDataByAccountAndOrg(collectBillData, entry.getValue(), orgIds, accountIds, needClearNotDetail);
				//合并维度组合相同的数据行
				mergeSameDimGroupRecord(collectBillData , entry.getValue());
			}
			rowDatas.put(entityname, collectBillData);
		}
		return rowDatas;
	}

	/**
	 * 合并维度组合相同的数据行，规则如下：
	 * 1.明细数据：保留修改时间最新的数据
	 * 2.非明细数据：数值累加到修改时间最新的数据上
	 * 被合并的数据行将被删除
	 * @param allRowData 数据集
	 * @param templateConfig 模板中配置信息
	 */
	public void mergeSameDimGroupRecord(List<Object[]> allRowData, EntryTemplateConfig templateConfig) {
		// recordMap maps a row's joined dimension ids to its position in the list. Only kept rows
		// advance index and only the current row is ever removed, so stored positions stay valid.
		if(allRowData.size() > 0){
			StringBuilder sb = new StringBuilder();
			ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
			Map<String, Integer> recordMap = new HashMap<>(16);
			int index = 0;
			Iterator<Object[]> iterator = allRowData.iterator();
			while (iterator.hasNext()){
				Object[] rowData = iterator.next();
				String dimMembStr = seletRowDimMembIds(rowData, templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
				Integer rowIndex = recordMap.get(dimMembStr);
				if (rowIndex != null){
					Object[] existedRowData = allRowData.get(rowIndex);
					// The incoming row's data type decides which merge rule applies.
					String dataType = billAggHelper.getRowDataType(rowData);
					Timestamp modifTime1 = billAggHelper.getModifTime(existedRowData);
					Timestamp midifTime2 = billAggHelper.getModifTime(rowData);
					// Each merge is logged as "existingId-newId," using element 0 of both rows.
					sb.append(existedRowData[0]).append('-').append(rowData[0]).append(',');
					if(EntityRowDataType.isDetailData(dataType)){
						// Detail rows: the newer row replaces the existing one. On equal times the
						// existing row is kept.
						if (midifTime2.after(modifTime1)){
							allRowData.set(rowIndex, rowData);
						}
					}else{
						// Non-detail rows: numbers are summed into whichever row is newer, and
						// that row takes the position. For example, an existing 100 at t1 and a
						// new 50 at t2 > t1 leave the new row holding 150.
						if(midifTime2.after(modifTime1)){
							mergeRowVal(existedRowData, rowData);
							allRowData.set(rowIndex, rowData);
						}else{
							mergeRowVal(rowData, existedRowData);
						}
					}
					// List.set is not a structural change, so it does not disturb the iterator,
					// and the current row is always removed as a duplicate.
					iterator.remove();
				}else{
					recordMap.put(dimMembStr, index);
					index++;
				}
			}
			if(sb.length() > 0){
				CommonServiceHelper.handleLog(log, "mergeSameDimGroupRecord:" + templateConfig.getNumber(), sb.toString());
			}
		}
	}

	/**
	 * 将源行的数值累加到目标行
	 */
	public void mergeRowVal(Object[] sourceRow, Object[] targetRow){
		// For each position where the source holds an Integer or BigDecimal, the sum is written
		// into the target; other types and null sources are left as they are. The target must hold
		// the same numeric type there.
		int length = sourceRow.length;
		for (int i = 0; i < length; i++){
			Object val1 = sourceRow[i];
			Object val2 = targetRow[i];
			if(val1 != null){
				if(val1 instanceof Integer){
					targetRow[i] = (Integer)val1 + (Integer)val2;
				}else if(val1 instanceof BigDecimal){
					targetRow[i] = ((BigDecimal)val1).add(((BigDecimal)val2));
				}
			}
		}
	}

	public String seletRowDimMembIds(Object[] rowVals, List<String> dimColumnKeys, Map<String, Integer> columnIndex){
		// Joins the members of the dimension columns with commas, e.g. ids 11 and 22 give "11,22",
		// and a null gives "null". dimColumnKeys must not be empty, because the trailing comma is
		// removed unconditionally.
		StringBuilder sb = new StringBuilder();
		for(String key : dimColumnKeys){
			Object membId = rowVals[columnIndex.get(key)];
			sb.append(membId).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * 找到散数据行在分录中的位置：各维度列的成员都相同的分录行
	 * @return 分录行号，-1 表示该行已从分录中删除
	 */
	public int filterMemMapRow(DynamicObjectCollection entity, Object[] rowVals, Map<String, Integer> columnIndex, List<String> dimColumnKeys){
		// Returns the first row whose dimension fields all match. Reference fields are compared by
		// primary key and all values by their String form, so Long 5 matches "5".
		for (int i = 0; i < entity.size(); i++) {
			DynamicObject row = entity.get(i);
			boolean same = true;
			for (String key : dimColumnKeys) {
				Object value = row.get(key);
				Object rowMembId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
				if (!String.valueOf(rowMembId).equals(String.valueOf(rowVals[columnIndex.get(key)]))) {
					same = false;
					break;
				}
			}
			if (same) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 获取成员的所有祖先成员key集合
	 * @param membIds
	 * @param dimNumber 维度
	 * @param modelCacheHelper
	 * @param viewId 视图id
	 * @return
	 */
	public Set<Long> getMembsAncestor(Set<Long> membIds, String dimNumber, IModelCacheHelper modelCacheHelper, Long viewId){
		// Collects the ids returned by ModelCacheServiceHelper.getParents for each member found in
		// the view, with duplicates removed. An empty input gives an empty set.
		Set<Long> ancestorIds = new HashSet<>(16);
		if(!membIds.isEmpty()){
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			List<Member> members = dimension.getMember(viewId, membIds);
			for(Member member : members){
				List<Member> parents = ModelCacheServiceHelper.getParents(viewId, member, true);
				parents.forEach(p -> ancestorIds.add(p.getId()));
			}
		}
		return ancestorIds;
	}

	public void setOneAdjustedColumnColor(IFormView formView, String entityKey,
			int rowIndex, String columnKey) {
		// Colors one cell's text blue; the grid control must be an EntryGrid.
		EntryGrid entryGrid = (EntryGrid) formView.getControl(entityKey);
		List<CellStyle> cellStyleList = new ArrayList<>(16);
		CellStyle cellStyle = createCellStype(columnKey, rowIndex);
		cellStyleList.add(cellStyle);
		entryGrid.setCellStyle(cellStyleList);
	}

	public CellStyle createCellStype(String columnKey, int rowIndex){
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setForeColor("blue");
		cellStyle.setFieldKey(columnKey);
		return cellStyle;
	}


	/**
	 * 基于unit的编码，还原页面真实单位
	 * @param unitStr
	 * @return
	 */
	public BigDecimal getUnitData(String unitStr){
		// The code is turned into a power of ten, e.g. "2" gives 10^3 = 1000 and "5" gives 10^6;
		// unrecognised codes give 1.
		int unit = getUnit(unitStr);
		BigDecimal unitData = BigDecimal.TEN.pow(unit);
		return unitData;
	}

	/**
	 * 单位编码对应的10的幂次
	 * @param val
	 * @return
	 */
	private int getUnit(String val){
		int unit = 0;
		// Switching on a null string throws NullPointerException, so val must not be null.
		switch (val){
			case "1":
				unit = 0;
				break;
			case "2":
				unit = 3;
				break;
			case "3":
				unit = 4;
				break;
			case "4":
				unit = 5;
				break;
			case "5":
				unit = 6;
				break;
			case "6":
				unit = 7;
				break;
			case "7":
				unit = 8;
				break;
			default:
		}
		return unit;
	}

	public DynamicObject getBgAppSchemeObj(ApproveBill appBill) {
		// Returns null when the bill has no report scheme id (0); otherwise the eb_rptscheme
		// record.
		Long bgAppSchemeId = appBill.getReportScheme();
		DynamicObject bgAppScheme = null;
		if (bgAppSchemeId != 0L) {
			bgAppScheme = BusinessDataServiceHelper.loadSingle(bgAppSchemeId, "eb_rptscheme");
		}
		return bgAppScheme;
	}

	/**
	 *  根据过滤条件构建树
	 * @param modelId 模型id
	 * @param qFilter dseq排序好的过滤条件
	 * @param idPre 节点id前缀
	 * @return dseq排序好的树
	 */
	public TreeNode buildOrgTreeByFilters(Long modelId, QFilter qFilter, String idPre) {
		// A null filter returns an empty root node.
		TreeNode rootNode = new TreeNode();
		if(qFilter == null){
			return rootNode;
		}
		// Adds level-1 members of the model as an alternative condition, so the top of the tree is
		// part of the result.
		qFilter.or(new QFilter("level", "=", 1).and("model", "=", modelId));
		Map<String, TreeNode> longNumberMap = new HashMap<>(16);
		String parentLongNumber;
		try(DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("buildOrgTreeByFilters",
				"epm_entitymembertree", "id,name,number,longnumber,parent",
				qFilter.toArray(), "level,dseq,number")){
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();
				Long orgId = next.getLong("id");
				String longNumber = next.getString("longnumber");
				TreeNode node = new TreeNode();
				String nodeId = idPre == null ? String.valueOf(orgId) : (idPre + "_" + orgId);
				node.setId(nodeId);
				node.setLongNumber(next.getString("number"));
				node.setText(next.getString("name"));
				longNumberMap.put(longNumber, node);
				// The parent is found by stripping the last "!" segment, and stripping continues
				// until a loaded ancestor is found. For example, "A!B!C" with "A!B" filtered out
				// and "A" loaded attaches to A.
				parentLongNumber = "";
				int i;
				if(longNumber.lastIndexOf("!") != -1){
					parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
				}
				//通过截取长编码查找已存在的父级
				while(!longNumberMap.containsKey(parentLongNumber) && StringUtils.isNotEmpty(parentLongNumber)){
					i = parentLongNumber.lastIndexOf("!");
					if(i == -1){
						break;
					}
					parentLongNumber = parentLongNumber.substring(0, i);
				}
				// A long number with no "!" becomes the root. A node whose shortened long number
				// is still not loaded is left unattached.
				if(StringUtils.isEmpty(parentLongNumber)){
					rootNode = node;
				}else if(longNumberMap.containsKey(parentLongNumber)){
					TreeNode parentNode = longNumberMap.get(parentLongNumber);
					node.setParentid(parentNode.getId());
					parentNode.addChild(node);
				}
			}
		}
		return rootNode;
	}

	/**
	 * 获取方案的id name map
	 * @param yvdSchemeOrgMap value为方案id集合
	 * @return
	 */
	public Map<Long, String> getSchemeIdNameMap(Map<String, List<Long>> yvdSchemeOrgMap){
		// Returns scheme id to name from t_eb_rptscheme_l for all ids across the map values. With
		// no ids it returns without querying, and the DataSet is closed in finally.
		Map<Long, String> schemeIdNameMap = new HashMap<>(16);
		List<Long> schemeIds = new ArrayList<>(10);
		for(List<Long> value : yvdSchemeOrgMap.values()){
			schemeIds.addAll(value);
		}
		if(schemeIds.size() == 0){
			return schemeIdNameMap;
		}
		DataSet ds = DB.queryDataSet("getSchemeIdNameMap", DBRoute.of("epm"),
				"select fid,fname from t_eb_rptscheme_l where fid in ("
						+ kd.epm.eb.common.utils.StringUtils.join(schemeIds.toArray(), ",") + ")");
		try{
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				schemeIdNameMap.put(row.getLong("fid"), row.getString("fname"));
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
		return schemeIdNameMap;
	}

	/**
	 * 获取组织成员名称,id的顺序map
	 * @param modelId 模型id
	 * @return key:OrgId value:OrgName
	 */
	public Map<Long, String> getDeepSortOrgIdNameMap(Long modelId){
		// Returns org id to name in depth-first pre-order. For example, R with children A and B,
		// where A has A1, gives R, A, A1, B.
		Map<Long, String> deepSortOrgIdNameMap = new LinkedHashMap<>(16);
		Map<Long, List<Long>> childNodeIdsMap = new LinkedHashMap<>(16);
		Map<Long, String> orgIdNameMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		try(DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("getDeepSortOrgIdNameMap",
				"epm_entitymembertree", "id,name,parent", new QFilter[]{qFilter}, "level,dseq,number")){
			while (epmOrgDataSet.hasNext()){
				Row next = epmOrgDataSet.next();
				// Children are grouped under their parent in level, dseq, number order, which sets
				// the sibling order.
				List<Long> childIds = childNodeIdsMap.computeIfAbsent(next.getLong("parent"), e -> new ArrayList<>(0));
				childIds.add(next.getLong("id"));
				orgIdNameMap.put(next.getLong("id"), next.getString("name"));
			}
		}
		if(childNodeIdsMap.size() > 0){
			List<Long> deepSortOrgIdList = new ArrayList<>(10);
			// The walk starts from the first parent key, which is the parent of the first row in
			// level order.
			getDeepSortOrgIdList(childNodeIdsMap, childNodeIdsMap.keySet().iterator().next(), deepSortOrgIdList);
			for(Long orgId : deepSortOrgIdList){
				// Ids with no name of their own, such as the starting parent key when it is not a
				// member, are skipped.
				if(!orgIdNameMap.containsKey(orgId)){
					continue;
				}
				deepSortOrgIdNameMap.put(orgId, orgIdNameMap.get(orgId));
			}
		}
		return deepSortOrgIdNameMap;
	}

	private void getDeepSortOrgIdList(Map<Long, List<Long>> childIdsMap, Long curOrgId, List<Long> deepSortOrgIdList){
		// Adds the node first and then walks its children, which gives the pre-order.
		deepSortOrgIdList.add(curOrgId);
		List<Long> childIds = childIdsMap.get(curOrgId);
		if(CollectionUtils.isEmpty(childIds)){
			return;
		}
		for (Long childId : childIds) {
			getDeepSortOrgIdList(childIdsMap, childId, deepSortOrgIdList);
		}
	}

	/**
	 * 查询模型数据
	 * @param request
	 * @return
	 */
	public List<IKDCell> queryList_Analyse(QueryRequest request) {
		// Each reader row holds the value at index 0 and the selected dimension members from index
		// 1. If the request names no dimensions, every dimension of the dataset is used.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		List<IKDCell> datas = Lists.newArrayList();
		List<String> selectDims = null;
		if (CollectionUtils.isEmpty(request.getSelectDims())) {
			selectDims = Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
		} else {
			selectDims = request.getSelectDims();
		}
		
		// Try-with-resources closes the reader after the last row.
		try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(request)) {
			while (reader.hasNext()) {
				Object[] row = reader.next();
				// Cells with a null value are left out.
				if (row[0] == null) {
					// 忽略空值
					continue;
				}
				Object value = row[0];
				String[] memberArray = new String[row.length];
				for (int i = 0; i < selectDims.size(); i++) {
					memberArray[i] = row[i + 1].toString();
				}
				IKDCell cell = new KDCell(KDCellMeta.of(memberArray));
				cell.setValue(KDValue.valueOf(value));
				datas.add(cell);
			}
		}
		return datas;
	}

}
