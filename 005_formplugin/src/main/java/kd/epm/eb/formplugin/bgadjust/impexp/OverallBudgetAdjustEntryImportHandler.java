/*
 * Validates budget adjustment detail rows imported from an Excel workbook together with the bill,
 * building on the generic bill import handler. init reads the model, business model and bill type
 * from the init data and works out which detail columns are hidden or mandatory. addBillColsInfo
 * then shapes the column set from those lists, and beforeBaseDataQuery narrows base-data lookups
 * to the same model and business model. beforeSaveData runs the row checks in a fixed order, where
 * a later stage runs only if the earlier ones passed, and each failing row is logged and dropped
 * from the map before saving. The check helpers share the model cache, the custom dimension map
 * and the view maps filled in init, so init must run before the other callbacks.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 总体预算的随单导入
 */
public class OverallBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {

	/**已隐藏的字段*/
    private List<String> detailHiddenColumns;
    /**必输字段*/
    private List<String> mustInputColumns;
    
    /**
     * These come from the "model" and "bizModel" init entries and scope the cache lookups,
     * base-data filters and dimension queries below.
     */
    private Long modelId;
    private Long bizModelId;

    /**单据类型（手工调整或总额分摊）**/
    private String billType;

	/**
	 * Cache helper for the model, obtained at the end of init; the view check reads it, while
	 * checkBillDetailColumn fetches its own helper for the leaf checks.
	 */
	private IModelCacheHelper modelCacheHelper;
    
    /**模型中所有的自定义维度*/
    private Map<String, Dimension> customDimMap;


    /**
     * Maps a dimension number to a view id for the business model; the leaf check uses it to look
     * up entity and custom dimension members in that view, while account and metric are looked up
     * without a view.
     */
    private Map<String, Long> dimBaseViewMap;

    /**
     * Hiding works by key prefix, so each entry added to detailHiddenColumns here removes all
     * columns whose key starts with it in addBillColsInfo.
     */
    @Override
    public void init(IFormView view, Map<String, Object> initData, String sheetName) {
        super.init(view, initData, sheetName);
        modelId = (Long) initData.get("model");
        bizModelId = (Long) initData.get("bizModel");
        dimBaseViewMap = AdjustImpExpUtil.getDimBaseViewMap(bizModelId);
        billType = (String) initData.get("billtype");

        // 表头字段隐藏
        List<String> billHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
    	// The business-model column joins the head hidden list only when ModelUtil.isBGModel is
    	// true for the model.
    	if(ModelUtil.isBGModel(modelId)) {
    		//业务模型
    		billHiddenColumns.add("bizmodel");
    	}
    	detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        
        // For bill type "1" the adjustment group number column is hidden entirely; for any other
        // type addBillColsInfo keeps it and makes it mandatory.
        if ("1".equals(billType)) {
        	detailHiddenColumns.add("groupnum");
        }
        // The keys of this map are the detail field keys of the custom dimension columns, which
        // addBillColsInfo matches as column-key prefixes and the checks read with
        // getDynamicObject.
        customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        
        // 去除无用的自定义维度，自定义维度列最多50个
        int maxCustomDimSize = customDimMap.size();
        // Custom dimension columns are numbered customdim1 to customdim50 and only the first N are
        // kept, N being the count of custom dimensions; with 3 dimensions, customdim4 through
        // customdim50 are hidden, 47 prefixes in all.
        for (int i = maxCustomDimSize + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }

        modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
    }

    /**
     * Marks the group as mandatory, then walks the base columns once, setting must-input flags,
     * retitling custom dimension columns and dropping hidden ones.
     */
    @Override
    public void addBillColsInfo(BillColGroup bcg) {
        super.addBillColsInfo(bcg);
        bcg.setMustInput(true);
        
        Map<String, ExcelCol> cols = bcg.getBaseCols();
        // An explicit iterator is used so hidden columns can be removed with iter.remove() during
        // the walk; removing through the map itself inside the loop would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> iter = cols.entrySet().iterator();
        while(iter.hasNext()){
        	Map.Entry<String, ExcelCol> entry = iter.next();
            String key = entry.getKey();
            ExcelCol col = entry.getValue();

            //必输字段
            if (mustInputColumns.contains(key)) {
                col.setMustInput(true);
            }
            
            if("groupnum".equals(key) && !"1".equals(billType)) {
            	//调剂组号设为必输
            	col.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin"));
            	col.setMustInput(true);
            }

            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                // The trailing dot keeps a dimension key from matching longer keys: "customdim1."
                // matches "customdim1.number" but not "customdim10.number".
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                if (key.startsWith(customDimKey)) {
                    // Columns under a custom dimension key are cast to BaseDataCol and shown with
                    // the dimension's name instead of the generic field title.
                    BaseDataCol baseDataCol = (BaseDataCol) col;
                    baseDataCol.setTitle(customDim.getName());
                    ((BaseDataCol)col).setCombineQ(false);
                    
                }
            }
            
            //忽略不需要展示的字段
    		for(String str : detailHiddenColumns){
            	// A column goes as soon as its key starts with any hidden entry, so "customdim4"
            	// removes "customdim4.number"; the break ends the scan so the entry is removed
            	// only once.
            	if(key.startsWith(str)){
            		iter.remove();
            		break;
            	}
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilter, String fieldName, String key) {
        super.beforeBaseDataQuery(qFilter, fieldName, key);
        // Both helpers append to the shared qFilter list, so the base-data lookup for fieldName is
        // restricted by the model and, through the second call, by the business model too.
        AdjustImpExpUtil.setBaseDataQuery(qFilter, fieldName, modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilter, fieldName, key, modelId, bizModelId);

    }

    
	@Override
	public void beforeSaveData(Map<Integer, DynamicObject> billDatas, Workbook book, Map<String, Object> params) {
		super.beforeSaveData(billDatas, book, params);

		// checkBillDetailColumn removes each failing row from billDatas, so only rows that pass
		// all checks reach the save that follows.
		checkBillDetailColumn(billDatas, params);
	}
	
	
	/**
	 * 校验分录字段
	 */
	private void checkBillDetailColumn(Map<Integer, DynamicObject> billDatas, Map<String, Object> params) {
		
		// Failing keys are gathered here and removed only after the loop, since removing from
		// billDatas while iterating its entry set would break the iteration.
		Set<Integer> errorBillSeqSet = new HashSet<>(billDatas.size());
		
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        
		for (Map.Entry<Integer, DynamicObject> entry : billDatas.entrySet()) {
			Integer billSeq = entry.getKey();
			DynamicObject detailRow = entry.getValue();
			
			BigDecimal adjustData = detailRow.getBigDecimal("adjustdata");
			// The integer part comes from the plain string, so 12345678901234.5 gives
			// "12345678901234", 14 characters, and is rejected; a leading minus sign counts as one
			// of the 13 characters.
			String intStr = adjustData.toPlainString().split("\\.")[0];
			//检查调整金额整数部分长度
			if(intStr.length() > 13) {
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadKDString("调整金额整数部分不能超过13位","OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin"));
				continue;
			}
			//检查小数位数
			if (adjustData.scale() > 2) {
				//大于2 不合理
				errorBillSeqSet.add(billSeq);
				// The limit is the BigDecimal's own scale, so 1.005 fails and so does 1.500,
				// because trailing zeros count; 1.5 and 1.50 pass.
				addErrorLog(detailRow, ResManager.loadKDString("调整金额只能保留2位小数","OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin"));
				continue;
			}
			
			//检查调剂组号长度
			String groupNum = detailRow.getString("groupnum");
			// The group number is limited to 10 characters; this check runs for every bill type,
			// including type "1" where the column is hidden.
			if (groupNum.length() > 10) {
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadKDString("调剂组号最大长度为10","OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin"));
				continue;
			}
			// Stripping every run of letters and digits leaves only the other characters: "AB12"
			// becomes empty and passes, "A-1" leaves "-" and fails; an empty group number also
			// passes.
			groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
			if(StringUtils.isNotEmpty(groupNum)) {
				//调剂组号存在非英文和数字
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadKDString("调剂组号只能包含数值和字母","BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin"));
				continue;
				
			}
			
			
			// 检查 本行自定义维度是否录入完成
			boolean isEmpty = isRowCustomDimEmpty(detailRow, billSeq, errorBillSeqSet);
			if (isEmpty) {
				// 如果存在自定义维度不存在，那么就不检查维度
				continue;
			}

			// 动态获取报表维度
			boolean isExist = isViewDetailDimExist(detailRow, billSeq, errorBillSeqSet);
			if (!isExist) {
				// 如果报表维度不正确，那么不在检查组织科目等
				continue;
			}
			
			/**
			 * 检查组织、科目、度量是否是末级
			 */
			boolean isLeaf = this.checkMemberIsLeaf(detailRow, billSeq, errorBillSeqSet, modelCacheHelper);
			if(!isLeaf) {
				//非末级： 跳过以下验证
				continue;
			}

			//检查 调整规则可选范围
			this.validAdjustRule(detailRow, billSeq, errorBillSeqSet, params);
			
		}
		
		//主表有错误 把指定单据从集合中删除
		errorBillSeqSet.forEach(errorBillSeq -> billDatas.remove(errorBillSeq));
		
	}
	
	
	/** 检查组织、科目、度量是否是末级*/
	private boolean checkMemberIsLeaf(DynamicObject detailRow, Integer billSeq, Set<Integer> errorBillSeqSet, IModelCacheHelper modelCacheHelper) {
		// Entity, account and metric are checked in that order and the first non-leaf member ends
		// the check with one error; only the entity lookup passes the view from dimBaseViewMap.
		String entityNum = detailRow.getString("entity.number");
		
		String accountNum = detailRow.getString("account.number");
		
		String metricNum = detailRow.getString("metric.number");
		
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNum);
        Member accMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNum);
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricNum);
		
        if (!entityMember.isLeaf()) {
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("组织的成员编码【%1】为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", entityNum));
			return false;
        }
		

        if (!accMember.isLeaf()) {
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("科目的成员编码【%1】为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", accountNum));
			return false;
		}
        
        if (!metricMember.isLeaf()) {
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("度量的成员编码【%1】为非明细节点", "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin", metricNum));
			return false;
		}
        
     // 检查自定义维度成员是否都是末级
		Long accountId = detailRow.getLong("account.id");
		// Which custom dimensions apply depends on the dataset of the account, so only the
		// dimensions of that dataset, as picked out of customDimMap by AdjustHelper, are checked.
		Long dataSetId = AdjustHelper.getDatasetId(accountId);

		// 该行存在的自定义维度
		Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByDataset(this.modelId, dataSetId,
				this.customDimMap);
		// 获取该行所有自定义维度
		for (Map.Entry<String, Dimension> customDims : customDimMap.entrySet()) {
			String customDimkey = customDims.getKey();
			Dimension customDim = customDims.getValue();
			DynamicObject customDimObj = detailRow.getDynamicObject(customDimkey);
			String customDimNumber = customDimObj.getString("number");

			// Custom dimension members are looked up by number in the view mapped to their
			// dimension number; the first non-leaf one logs its dimension name and number and
			// stops.
			Member member = modelCacheHelper.getMember(customDim.getNumber(), dimBaseViewMap.get(customDim.getNumber()), customDimNumber);
			if (!member.isLeaf()) {
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadResFormat("%1的成员编码【%2】为非明细节点","OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", customDim.getName(), customDimNumber));
				return false;
			}
		}
		
		
		return true;
	}
	
	
	/**
	 * Checks entity, account and custom dimension members against the ranges of the adjustment
	 * rule passed in params under "adjustrule"; without that parameter, or with no rule entries,
	 * the row passes.
	 */
	private boolean validAdjustRule(DynamicObject detailRow, Integer billSeq, Set<Integer> errorBillSeqSet, Map<String, Object> params) {
		
		//如果没有传调整规则参数 就不用校验调整规则可选范围
		Object adjustRule = params.get("adjustrule");
		if(adjustRule == null) {
			return true;
		}
		
		// The rule is loaded from bgm_adjustrule by the id in params on each call, so it is
		// reloaded for each row that reaches this check.
		DynamicObject adjustRuleObj = BusinessDataServiceHelper.loadSingle(adjustRule, "bgm_adjustrule");
		DynamicObjectCollection ruleDetailList = adjustRuleObj.getDynamicObjectCollection("entryentity");
		String entityNum = detailRow.getString("entity.number");
		String accountNum = detailRow.getString("account.number");

		//检查组织可选范围
		Set<String> entityMemSet = new HashSet<>(16);
		//组织不限制 标记
		boolean validEntity = false;
		if (CollectionUtils.isEmpty(ruleDetailList)) {
			// 规则明细为空时，不添加可选范围过滤
			return true;
		}
		for (DynamicObject ruleDetail : ruleDetailList) {
			// Each rule entry's entity field holds member strings separated by ";"; one entry with
			// an empty entity field lifts the entity limit for the whole rule, even if earlier
			// entries listed members.
			String dimMemberStr = ruleDetail.getString("entity");
			if (StringUtils.isEmpty(dimMemberStr)) {
				//组织不限制
				validEntity = true;
				break;
			}
			String[] dimMemberArr = dimMemberStr.split(";");
			entityMemSet.addAll(Arrays.asList(dimMemberArr));
		}
		
		if(!validEntity) {
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.modelId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.bizModelId, SysDimensionEnum.Entity.getNumber());
			Set<String> entityNumberSet = new HashSet<>(16);
			// Each listed member string is expanded into member numbers by AdjustImpExpUtil using
			// the entity view of the business model, and the row's entity number must be in the
			// union of all of them.
			for(String entityStr : entityMemSet) {
				entityNumberSet.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, entityStr, viewId));
			}
			if(!entityNumberSet.contains(entityNum)){
				//组织不在可选范围内，提示
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadResFormat("组织%1不在单据所选调整规则可选范围内","OverallBudgetAdjustEntryImportHandler_1", "epm-eb-formplugin", entityNum));
				return false;
			}
		}
		//检查科目可选范围
		Set<String> allAccountNumber = AdjustImpExpUtil.getAllAccountNumber(entityNum, ruleDetailList, modelId, bizModelId);
		if(allAccountNumber != null){
			//为空时不限制范围
			if(!allAccountNumber.contains(accountNum)){
				//编码不在可选择范围内，提示
				errorBillSeqSet.add(billSeq);
				addErrorLog(detailRow, ResManager.loadResFormat("科目%1不在单据所选调整规则可选范围内","OverallBudgetAdjustEntryImportHandler_2", "epm-eb-formplugin", accountNum));
				return false;
			}
		}
		
		//检查自定义维度
		for (Map.Entry<String, Dimension> custDime : this.customDimMap.entrySet()) {
			String key = custDime.getKey();
    		DynamicObject dymObj = detailRow.getDynamicObject(key);
    		if (dymObj == null) {
    			continue;
    		}
    		Set<String> allCustomDimNumbers = AdjustImpExpUtil.getAllCustomDimNumbers(key, ruleDetailList, accountNum, modelCacheHelper, modelId, bizModelId);
    		if(allCustomDimNumbers != null){
    			//为空时不限制范围
    			if(!allCustomDimNumbers.contains(dymObj.getString("number"))){
    				//编码不在可选择范围内，提示
    				errorBillSeqSet.add(billSeq);
    				addErrorLog(detailRow, ResManager.loadResFormat("自定义维度%1不在单据所选调整规则可选范围内","OverallBudgetAdjustEntryImportHandler_3", "epm-eb-formplugin", key));
    				return false;
    			}
    		}
		}
		
		return true;
	}
	
	
	/** 检查 报表维度 存不存在**/
	private boolean isViewDetailDimExist(DynamicObject detailRow, Integer billSeq, Set<Integer> errorBillSeqSet) {
		// Unlike the other checks this one keeps going after a failure, so one row can collect
		// several error logs; it returns false if the dataset lacks entity, account or metric, a
		// member is missing from its view, or a custom dimension does not fit.
		boolean isExistViewDim = true;
		// 动态获取科目对应的数据集维度
		Long accountId = detailRow.getLong("account.id");
		Long dataSetId = AdjustHelper.getDatasetId(accountId);
		// The account's dataset is compared against all datasets of the business model.
		List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.bizModelId);
		if (!dataSetIds.contains(dataSetId)) {
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow, ResManager.loadKDString("科目所在数据集不在对应业务模型内", "OverallBudgetAdjustImportPlugin_26", "epm-eb-formplugin"));
		}
		// Dimension ids of the account's dataset are gathered so the business model's view for
		// each can be fetched in one getViewIds call.
		Map<String, Dimension> datasetDimensions = modelCacheHelper.getDimensionMap(dataSetId);
		Set<Long> dimmberIds = new HashSet<>(16);
		for (Map.Entry<String, Dimension> dims : datasetDimensions.entrySet()) {
			Dimension dim = dims.getValue();
			Long dimId = dim.getId();
			dimmberIds.add(dimId);
		}
		// 获取业务模型下各维度的视图
		Map<Long, Long> viewIds = BusinessModelServiceHelper.getInstance().getViewIds(this.bizModelId,
				dimmberIds);

		Dimension entityDim = datasetDimensions.get(SysDimensionEnum.Entity.getNumber());
		Dimension accountDim = datasetDimensions.get(SysDimensionEnum.Account.getNumber());
		Dimension metricDim = datasetDimensions.get(SysDimensionEnum.Metric.getNumber());
		// 组织
		Long entityViewId = 0L;
		// A missing entity or metric dimension leaves its view id at 0, which is still passed to
		// the member lookup below.
		if (entityDim == null) {
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17",
					"epm-eb-formplugin", SysDimensionEnum.Entity.getChineseName()));
		} else {
			entityViewId = viewIds.get(entityDim.getId());
		}
		// The account dimension only has to exist in the dataset; no view id is taken for it and
		// no account member lookup follows.
		if (accountDim == null) {
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17",
					"epm-eb-formplugin", SysDimensionEnum.Account.getChineseName()));
		}
		// 度量
		Long metricViewId = 0L;
		if (metricDim == null) {
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow, ResManager.loadResFormat("数据集不存在 %1 维度", "OverallBudgetAdjustImportPlugin_17",
					"epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
		} else {
			metricViewId = viewIds.get(metricDim.getId());
		}

		// 检查组织
		Long entityId = detailRow.getLong("entity.id");
		// Entity and metric members are looked up by id within the business model's view, and a
		// null result means the member is not in that view.
		Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, modelCacheHelper);
		if (entityMember == null) {
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin",
							SysDimensionEnum.Entity.getChineseName()));
		}
		// 度量
		Long metricId = detailRow.getLong("metric.id");
		Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricId, modelCacheHelper);
		if (metricMember == null) {
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin",
							SysDimensionEnum.Metric.getChineseName()));
		}

		// 检查行自定义维度
		Set<Long> dimensionIds = new HashSet<>(16);
		// 收集本行已录入的自定义维度成员
		int maxCustomDimSize = this.customDimMap.size();
		// Reads customdim1 to customdimN, N being the number of custom dimensions, matching the
		// columns kept visible in init; blank columns give ids that IDUtils.isNotNull rejects, so
		// they are skipped.
		for (int i = 1; i <= maxCustomDimSize; i++) {
			Long dimensionId = detailRow.getLong("customdim" + i + ".id");
			if (IDUtils.isNotNull(dimensionId)) {
				dimensionIds.add(dimensionId);
			}
		}
		List<String> dimensionNames = new ArrayList<>(16);
		List<String> viewNames = new ArrayList<>(16);
		QFilter qFilter = new QFilter("model", "=", this.modelId);
		qFilter.and("id", "in", dimensionIds);

		// 根据主键从缓存获取自定义维度
		Map<Object, DynamicObject> customDimensions = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree",qFilter.toArray());
		for (Map.Entry<Object, DynamicObject> customDims : customDimensions.entrySet()) {
			Object customDimMemberId = customDims.getKey();
			DynamicObject customDimMemberObj = customDims.getValue();
			DynamicObject dimensionObj = customDimMemberObj.getDynamicObject("dimension");
			String dimensionNumber = dimensionObj.getString("number");
			String dimensionName = dimensionObj.getString("name");

			//判断数据集维度中是否存在该自定义维度
			Dimension dimension = datasetDimensions.get(dimensionNumber);
			//数据集中没有该维度
			if(dimension == null) {
				dimensionNames.add(dimensionName);
				continue;
			}
			
			Long viewId = viewIds.get(dimension.getId());
			if (viewId == null || viewId == 0L) {
				//业务模型中该维度没有视图
				viewNames.add(dimensionName);
				continue;
			} else {
				Member member = AdjustImpExpUtil.getMember(dimensionNumber, viewId, (Long) customDimMemberId, modelCacheHelper);
				if (member == null) {
					viewNames.add(dimensionName);
				}
			}
		}
		if (dimensionNames.size() > 0) {
			StringBuilder errorDimension = new StringBuilder();
			for (String dimName : dimensionNames) {
				errorDimension.append(dimName).append(";");
			}
			// Names are joined with ";" and the last separator dropped, so "A" and "B" give "A;B;"
			// and then "A;B"; the list is non-empty here, so a separator always exists.
			errorDimension.deleteCharAt(errorDimension.lastIndexOf(";"));
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow, ResManager.loadResFormat("科目所属的数据集不存在维度：%1", "OverallBudgetAdjustImportPlugin_19",
					"epm-eb-formplugin", errorDimension.toString()));
		}
		if (viewNames.size() > 0) {
			StringBuilder errorDimension = new StringBuilder();
			for (String viewName : viewNames) {
				errorDimension.append(viewName).append(";");
			}
			// Same join as above; both messages can be logged for one row.
			errorDimension.deleteCharAt(errorDimension.lastIndexOf(";"));
			isExistViewDim = false;
			errorBillSeqSet.add(billSeq);
			addErrorLog(detailRow,
					ResManager.loadResFormat("%1 不在业务模型对应的视图里", "OverallBudgetAdjustImportPlugin_20", "epm-eb-formplugin",
							errorDimension.toString()));
		}

		return isExistViewDim;
	}
	
	
    /**检查本行数据集下的自定义维度是否都已录入**/
    private boolean isRowCustomDimEmpty(DynamicObject detailRow, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // Returns true at the first custom dimension of the account's dataset left blank, logging
        // that dimension's name; dimensions outside the dataset may stay blank.
        boolean isEmpty = false;
        Long accountId = detailRow.getLong("account.id");
        Long dataSetId = AdjustHelper.getDatasetId(accountId);
        // 该行存在的自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByDataset(this.modelId, dataSetId,
                this.customDimMap);
        // 获取该行所有自定义维度
        for (Map.Entry<String, Dimension> customDims : customDimMap.entrySet()) {
            String customDimkey = customDims.getKey();
            Dimension customDim = customDims.getValue();
            DynamicObject customDimObj = detailRow.getDynamicObject(customDimkey);
            // 自定义维度未录入
            if (customDimObj == null) {
            		errorBillSeqSet.add(billSeq);
            		addErrorLog(detailRow,  ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", customDim.getName()));
            		isEmpty = true;
            		break;
            	}
        }
		return isEmpty;
	}

}
