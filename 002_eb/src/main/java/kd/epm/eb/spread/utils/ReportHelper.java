/*
 * Static helpers for the budget report spread form. They check whether a scheme is closed, set the
 * data-unit label on a button, and build dimension relation maps that are cached per page session
 * and report process. They also resolve the full dimension-to-member map for a clicked cell, swap
 * a report process id for a virtual one when its status check fails, and control the long
 * name/number display options. The relation-map getters and the two remove methods build the same
 * cache key from a session id kept in the page cache, so a remove only clears what a getter stored
 * under that page.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class ReportHelper {
	/**
     * 判断方案是否结束
     * */
    public static boolean isRptSchemeClosed(Long schemeAssignId) {
    	// A null or empty assignment id counts as not closed, and no query is made.
    	if(IDUtils.isNull(schemeAssignId)){
			return false;
		}
		// Only the scheme's status field is read, through the cached single-object load, using the
		// assignment id as the filter.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_schemeassign", 
				"scheme.status",	new QFilter[] { new QFilter("id", "=", schemeAssignId)});
		if (dynamicObject != null) {
			// A true status is treated as open, so the result is its negation; a missing
			// assignment falls through to false below.
			return !dynamicObject.getBoolean("scheme.status");
		}
		return false;
    }
    
    /**
     * 功能单位改变后状态栏显示文字改变
     * */

	public static void refreshBtnUnitStyle(int dataUnit, IFormView formView, String btnKey) {
		// With no view or button key there is nothing to update, so the call does nothing.
		if (formView == null || btnKey == null) {
			return;
		}
		Map<String, Object> language = new HashMap<String, Object>();
		Map<String, Object> parm = new HashMap<String, Object>();
		// Only the zh_CN entry of the text map is filled, with %1 replaced by the unit label, e.g.
		// dataUnit 4 gives the label for 万.
		language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), ResManager.loadResFormat("单位：%1",
				"AbstractReportPlugin_34", "epm-eb-spread", new Object[] { getDataUnitName(dataUnit) }));
		parm.put("text", language);
		// The metadata update sends {"text": {language: label}} for the given control key.
		formView.updateControlMetadata(btnKey, parm);
		return;
	}
    
	/**
	 * Each case value matches the power of ten of its label (3 → 千, 4 → 万, 6 → 百万, 8 → 亿, 10 →
	 * 百亿); any other value, including 0, keeps the default 个.
	 */
	public static String getDataUnitName(int dataUnit) {
		String unitName = ResManager.loadKDString("个", "AbstractReportPlugin_32",
				"epm-eb-spread", new Object[0]);
		switch (dataUnit) {
		case 8:
			unitName = ResManager.loadKDString("亿", "AbstractReportPlugin_3",
					"epm-eb-spread", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿", "AbstractReportPlugin_4",
					"epm-eb-spread", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万", "AbstractReportPlugin_2",
					"epm-eb-spread", new Object[0]);
			break;
		case 4:
			unitName = ResManager.loadKDString("万", "AbstractReportPlugin_1",
					"epm-eb-spread", new Object[0]);
			break;
		case 3:
			unitName = ResManager.loadKDString("千", "AbstractReportPlugin_0",
					"epm-eb-spread", new Object[0]);
		}
		return unitName;
	}
    

	/**
	 * 删除当前填报日志 维度关系缓存
	 */
	public static void removeDimMemRelationCache(IPageCache pageCache, Long processId) {
		// The session id was stored under this same key by getDimMemRelationMap, and the cache key
		// is rebuilt as key + sessionId + processId so it matches the stored entry exactly.
		String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
		CacheUtils.loadingCacheInvalidate("CacheKey_dimMemRelataionMap" + sessionId + processId);
	}

	/**
	 * 删除当前填报日志 维度类型关系缓存
	 */
	public static void removeDimRelationCache(IPageCache pageCache, Long processId) {
		// The key is built the same way as in getDimRelationMap, with its own prefix, so the two
		// relation caches are cleared separately.
		String sessionId = pageCache.get("CacheKey_dimRelataionMap");
		CacheUtils.loadingCacheInvalidate("CacheKey_dimRelataionMap" + sessionId + processId);
	}

	/**
	 * 获取填报日志对应的维度关系map(维度成员-》上级维度成员)
	 */
	public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view,
			Long processId) {
		// Passes a null member scope, so the relation lookup gets no scope limit from this caller.
		return getDimMemRelationMap(view, processId, null);
	}

	/**
	 * 获取填报日志对应的维度关系map(维度成员-》上级维度成员)
	 */
	public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view,
			Long processId, Map<String, Set<Long>> dimMemberScope) {
		// This empty map is returned when the view, page cache or process id is missing, or when
		// no template info can be found.
		Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = new HashMap<>(16);
		if (view != null) {
			IPageCache pageCache = view.getPageCache();
			if (pageCache == null || processId == null) {
				return dimMemRelationMap;
			}
			String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
			// The first call on a page creates a session id and saves it, so later calls and
			// removeDimMemRelationCache build the same cache key.
			if (StringUtils.isEmpty(sessionId)) {
				sessionId = GlobalIdUtil.genStringId();
				pageCache.put("CacheKey_dimMemRelataionMap", sessionId);
			}
			Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMapCache = (Map<String, Map<RelationMember, Set<RelationMember>>>) CacheUtils
					.loadingCacheGet("CacheKey_dimMemRelataionMap" + sessionId + processId);
			// On a cache hit the stored map is returned without reading the template or querying
			// relations again.
			if (dimMemRelationMapCache != null) {
				return dimMemRelationMapCache;
			}
			BgTemplate templateBaseInfo;
			// Template info is taken from the serialized page-cache entry when present; otherwise
			// it is loaded by the cached template id.
			String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
			if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
				templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
			} else {
				templateBaseInfo = getBgTemplate(pageCache.get("templateId"));// 容错
			}
			if (templateBaseInfo != null) {
				Long modelId = templateBaseInfo.getModelID();
				Long bizModel = templateBaseInfo.getBizModel();
				// The current period from the page cache is passed into the member relation
				// lookup; the type-level map built in getDimRelationMap does not use it.
				Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
				// The template's relation ids are used only when the flag is "1"; otherwise an
				// empty id list is passed.
				if ("1".equals(templateBaseInfo.getIsDimRelation())) {
					List<Long> dimRelations = templateBaseInfo.getDimRelations();
					dimMemRelationMap = DimensionRelationUtils.getRelationMemberMap(modelId, dimRelations, bizModel,
							periodId, dimMemberScope);
				} else {
					dimMemRelationMap = DimensionRelationUtils.getRelationMemberMap(modelId, new ArrayList<>(10),
							bizModel, periodId, dimMemberScope);
				}
				// Only a map built from a found template is cached; when no template is found,
				// nothing is stored and the next call tries again.
				CacheUtils.loadingCachePut("CacheKey_dimMemRelataionMap" + sessionId + processId, dimMemRelationMap);
				return dimMemRelationMap;
			}

		}
		return dimMemRelationMap;
	}

	/**
	 * 获取多维模板预算主体
	 */
	public static BgTemplate getBgTemplate(String templateId) {
		// The model and business model are read back through their "_id" fields; dimrelationinfo2
		// is a collection whose rows carry the relation ids.
		String selectFields = "id,model,dataset.businessmodel,isrelation,dimrelationinfo2";

		DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
				new QFilter("id", "=", IDUtils.toLong(templateId)).toArray());
		if (dyna != null) {
			BgTemplate templateBaseInfo = new BgTemplate();
			templateBaseInfo.setModelID(dyna.getLong("model_id"));
			// The boolean is stored as the string "1" or "0", which the relation getters compare
			// against "1".
			templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
			DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
			// Each row of the relation collection contributes its fbasedataid_id, in row order.
			List<Long> dimRelations = dimrelationinfos.stream()
					.map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
			templateBaseInfo.setDimRelations(dimRelations);
			Long busModelId = dyna.getLong("dataset.businessmodel_id");
			templateBaseInfo.setBizModel(busModelId);
			return templateBaseInfo;
		} else {
			return null;
		}
	}

	/**
	 * 获取填报日志对应的维度关系map(维度类型-》上级维度类型)
	 */
	public static Map<String, List<String>> getDimRelationMap(IFormView view, Long processId) {
		// Follows the same session-key, cache and template steps as getDimMemRelationMap, but uses
		// its own cache prefix and builds a dimension-type map.
		Map<String, List<String>> dimRelationMap = new HashMap<>(16);
		if (view != null) {
			IPageCache pageCache = view.getPageCache();
			if (pageCache == null || processId == null) {
				return dimRelationMap;
			}
			String sessionId = pageCache.get("CacheKey_dimRelataionMap");
			if (StringUtils.isEmpty(sessionId)) {
				sessionId = GlobalIdUtil.genStringId();
				pageCache.put("CacheKey_dimRelataionMap", sessionId);
			}
			Map<String, List<String>> dimRelationMapCache = (Map<String, List<String>>) CacheUtils
					.loadingCacheGet("CacheKey_dimRelataionMap" + sessionId + processId);
			if (dimRelationMapCache != null) {
				return dimRelationMapCache;
			}
			BgTemplate templateBaseInfo;
			String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
			if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
				templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
			} else {
				templateBaseInfo = getBgTemplate(pageCache.get("templateId"));// 容错
			}
			if (templateBaseInfo != null) {
				Long modelId = templateBaseInfo.getModelID();
				Long bizModel = templateBaseInfo.getBizModel();
				if ("1".equals(templateBaseInfo.getIsDimRelation())) {
					List<Long> dimRelations = templateBaseInfo.getDimRelations();
					// Note the argument order here: model, business model, then relation ids.
					dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, dimRelations);
				} else {
					dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, new ArrayList<>(10));
				}
				// As with the member map, a result is cached only when a template was found.
				CacheUtils.loadingCachePut("CacheKey_dimRelataionMap" + sessionId + processId, dimRelationMap);
			}

		}
		return dimRelationMap;
	}

	/**
	 * 获取区域的维度及维度成员，十字交叉选择情况(行维度区、列维度区、页面区)
	 */
	public static Map<String, String> getMemberMapByCellFix(IEbSpreadManager spreadManager, int row, int col) {
		// Insertion order is kept here until the final sort by dataset order.
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		// A cell outside any area, or one whose relative row or column is below zero, yields an
		// empty map.
		AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
		if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
			Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
			// Row members go in first and column members second, so a column entry replaces a row
			// entry for the same dimension.
			Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
					.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (rowMems != null) {
				dimMemberMap.putAll(rowMems);
			}
			Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager()
					.getColpartitionDimMemsByCol(areaInfo.getRelativecol());
			if (colMems != null) {
				dimMemberMap.putAll(colMems);
			}
			// Every row and column partition dimension must have a member for this cell; e.g. with
			// 2 row dims and 1 column dim, any count other than 3 returns an empty map.
			if (dimMemberMap.size() != areaInfo.getMultiAreaManager().getRowpartitionDims().size()
					+ areaInfo.getMultiAreaManager().getColpartitionDims().size()) {
				return allDimMap;
			}
			// The area's page-view dimensions are added last and override any row or column entry
			// for the same dimension, keeping each one's leaf flag and member number.
			Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
			if (pageViewDimMemberMap != null) {
				for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
					dimMemberMap.put(entry.getKey(),
							new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
				}
			}
			// 行或者列 维度-成员
			Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
					.collect(Collectors.toMap(key -> key.getKey(), value -> {
						// A null member becomes "", because Collectors.toMap throws on null
						// values.
						CellDimMember value1 = value.getValue();
						if (value1 == null){
							return "";
						}
						return value1.getDimMemberNumber();
					}));
			// Dimensions not fixed by this cell take the first member of their set, in the set's
			// iteration order, or "" when the set is empty.
			Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager()
					.getAlldimensionWithMembers();
			for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
				String curDim = dimMem.getKey();
				if (rowColDimMap.containsKey(curDim)) {
					allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
				} else {
					String curMem = "";
					if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
						curMem = dimMem.getValue().iterator().next();
					}
					allDimMap.put(dimMem.getKey(), curMem);
				}
			}
			//将Map按数据集中维度顺序排序
			Long datasetId = spreadManager.getDatasetid();
			List<Dimension> dimensions = spreadManager.getModelCacheHelper().getDimensionList(datasetId);
			List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
			return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
		}
		return allDimMap;
	}

	/**
	 * 获取区域的维度及维度成员，十字交叉选择情况(行维度区、列维度区、页面区)
	 */
	public static Map<String, String> getMemberMapByCell(IEbSpreadManager spreadManager, int row, int col) {
		// Value-area bounds are read from the first sheet only.
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		// Cells left of or above the value area give an empty map.
		if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
			return allDimMap;
		}
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
		// Column members go in first here and row members second, so a row entry wins on a shared
		// dimension, the reverse of getMemberMapByCellFix.
		Map<String, CellDimMember> colMems = spreadManager.getColpartitionDimMemsByCol(col);
		if (colMems != null) {
			dimMemberMap.putAll(colMems);
		}
		Map<String, CellDimMember> rowMems = spreadManager.getRowpartitionDimMemsByRow(row);
		if (rowMems != null) {
			dimMemberMap.putAll(rowMems);
		}
		// 行或者列 维度-成员
		Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
				.collect(Collectors.toMap(key->key.getKey(), value->value.getValue().getDimMemberNumber()));
		// 反算获取的页面区维度
		Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        // The same fallback applies: an unfixed dimension takes the first member of its set, or
        // "".
        for(Map.Entry<String,Set<String>> dimMem : allDimMems.entrySet()){
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }
        //将Map按数据集中维度顺序排序
		Long datasetId = spreadManager.getDatasetid();
		List<Dimension> dimensions = spreadManager.getModelCacheHelper().getDimensionList(datasetId);
		List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
		return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
	}


	/**
	* @Description 返回实际使用的填报日志id，为空时返回"0"
	* @Param [sourceRptProcessId填报日志ID、审批单ID、spreadManager]
	* @return java.lang.String
	**/
	public static String getVrRptProcessId(String sourceRptProcessId, Long approveBillId, IEbSpreadManager ebSpreadManager) {
		// The string id is converted to a Long; a null result is returned as "0".
		Long id = getVrRptProcessId(IDUtils.toLong(sourceRptProcessId), approveBillId, ebSpreadManager);
		if (id == null){
			sourceRptProcessId = "0";
		}else {
			sourceRptProcessId = String.valueOf(id);

		}
		return sourceRptProcessId;
	}

	public static Long getVrRptProcessId(Long sourceRptProcessId, Long approveBillId,
			IEbSpreadManager ebSpreadManager) {
		// A null query info makes the lookup below derive it from the source process.
		return getVrRptProcessId(sourceRptProcessId, approveBillId, ebSpreadManager, null);
	}

	/**
	 * 填报记录状态校验不通过时，获取虚拟的填报日志，否则为真实填报日志ID
	 */
	public static Long getVrRptProcessId(Long sourceRptProcessId, Long approveBillId, IEbSpreadManager ebSpreadManager,
			RptProcessQInfo processQInfo) {
		// When the status check passes, the source id is returned unchanged.
		boolean valid = ReportProcessUtil.checkReportProcessStatus(sourceRptProcessId);
		if (!valid) { // 查询对应的虚拟填报日志
			sourceRptProcessId = getVrRptProcessId(sourceRptProcessId, ebSpreadManager, processQInfo);
		}
		return sourceRptProcessId;
	}

	/**
	 * 获取填报对应的虚拟Id
	 * 
	 * @param sourceRptProcessId
	 *            当前填报ID
	 */
	public static Long getVrRptProcessId(Long sourceRptProcessId, IEbSpreadManager ebSpreadManager, RptProcessQInfo processQInfo) {

		// The source id is returned unchanged unless the spread manager and its page-view
		// dimensions exist and the Entity dimension is among them.
		if (ebSpreadManager != null) {
			Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
			if (pageViewDims != null) {
				PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
				if (pageViewDimMember != null) {
					if (processQInfo == null) {
						// Template, budget period, version and data type come from the source
						// process; the entity view comes from the spread manager's dimension
						// views.
						Map<String, Long> map = ReportProcessUtil
								.getDimensionIdByReportProcess(IDUtils.toLong(sourceRptProcessId));
						processQInfo = new RptProcessQInfo(map.get("template"),
								map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()),
								map.get(SysDimensionEnum.DataType.getNumber()), ebSpreadManager.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber()));
					}
					// A process is looked up for the page's current Entity member, using the model
					// id and the query info.
					sourceRptProcessId = ReportProcessUtil.getReportProcessId(ebSpreadManager.getModelobj().getId(),
							processQInfo.getTempId(), pageViewDimMember.getNumber(), processQInfo.getPeriodId(), processQInfo.getVersionId(), processQInfo.getDatatypeId(), processQInfo.getOrgViewId());
					// A result of 0 means no process was found, so the virtual-process check is
					// tried with the same arguments.
					if(sourceRptProcessId == 0) {
						sourceRptProcessId = ReportProcessUtil.checkVimReportProcessStatus(ebSpreadManager.getModelobj().getId(),
							processQInfo.getTempId(), pageViewDimMember.getNumber(), processQInfo.getPeriodId(), processQInfo.getVersionId(), processQInfo.getDatatypeId(), processQInfo.getOrgViewId());
					}
				}
			}
		}
		return sourceRptProcessId;
	}


	/**
    * @Description 设置长名长编功能的按钮显示、隐藏
    * @Param [modelId模型ID、view]
    * @return void
    **/
	public static void setLongNameNumDisVisible(Long modelId, IFormView view) {
		// An empty model id or a null view leaves the buttons as they are.
		if (IDUtils.isEmptyLong(modelId) || view == null){
			return;
		}
        //校验是否打开了“升级长名长编”功能
        List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
        // The three long-display buttons are always shown or hidden together, depending on whether
        // the model has any configured long-display dimensions.
        if(CollectionUtils.isEmpty(longNameNumDisplayParams)){
            view.setVisible(false, "btn_showlongnumber", "btn_showlongname", "btn_showlongnamenum");
        }else{
            view.setVisible(true, "btn_showlongnumber", "btn_showlongname", "btn_showlongnamenum");
        }

    }

	/**
	 * @description 获取展示长名、长编、长名长编的维度
	 * @param memberDisplayType
	 * @param modelCacheHelper
	 * @return java.util.List<java.lang.String>
	 */
	public static List<String> getLongDisplayDimNums(int memberDisplayType, IModelCacheHelper modelCacheHelper) {
		// Any display type other than long number, long name or long name-number returns this
		// empty list.
		List<String> longDisplayDimNums = new ArrayList<>(16);
		if (modelCacheHelper == null || modelCacheHelper.getModelobj() == null){
			return longDisplayDimNums;
		}
		Long modelId = modelCacheHelper.getModelobj().getId();
		//如果是长名或者长编，只在设置的维度中展示
		if(MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType){
			// For the three long display types, the list is replaced by the model's configured
			// dimension numbers.
			longDisplayDimNums = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
		}
		return longDisplayDimNums;
	}
}
