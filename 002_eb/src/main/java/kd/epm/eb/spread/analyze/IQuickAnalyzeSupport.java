/*
 * Turns a spreadsheet column selection into a saved quick-analysis scheme and opens it, or opens a
 * version comparison form for the selected columns. Each analysis method hands the param map's
 * invokemethod value to invokeAction. invokeAction builds a scheme header, fills its entryentity
 * with one data column per distinct selected dimension-member combination plus calculated columns,
 * saves it and shows it in a new tab. Columns are built by sheet position for a dynamic report
 * manager and per qualifying area for a fixed report manager. The view, manager, selector and
 * template come from the implementing plugin through the default getters, which return null when
 * the implementor is not the matching plugin type.
 */
package kd.epm.eb.spread.analyze;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

/**
 * Mixin for spread form plugins whose defaults reach plugin state only through getSpreadManager,
 * getSpreadSelector, getTemplateModel and getView. Both entry points, invokeAction and
 * versionCompare, expect the implementor to be an AbstractReportPlugin, since for any other type
 * the template getter returns null.
 */
public interface IQuickAnalyzeSupport {

	/**
	 * 单列计算类分析
	 */
	List<String> SINGLE_COL_ACTIONS = Lists.newArrayList("yearOnYear", "monthOnMonth", 
			"accumulated", "yearAccumulated", "ratioCurRowDMem", "ratioCurColDMem", "ratioCurSheetDMem", 
            "ratioRow", "ratioCol", "ratioSheet", "rankCurRowDMem", "rankCurColDMem", "rankCurSheetDMem", 
            "rankRow", "rankCol", "rankSheet");
	
	/**
	 * 2列计算类分析
	 */
	List<String> DOUBLE_COL_ACTIONS = Lists.newArrayList("curColCalDiff", "curColCalRatio");
	
	/**
	 * 多列计算类分析
	 */
	List<String> MULTIPLE_COL_ACTIONS = Lists.newArrayList("curColCalSum", "curColCalMul");
	
	/**
	 * 同比
	 */
	default void yearOnYear(Object param) {
		// The action actually run is the string under the invokemethod key of the param map, not
		// this method's name. The param must be a Map or the cast throws ClassCastException. Every
		// analysis method below, down to curColCalRatio, routes the same way.
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 环比
	 */
	default void monthOnMonth(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 累计值
	 */
	default void accumulated(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 本年累计
	 */
	default void yearAccumulated(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前行同维度成员占比
	 */
	default void ratioCurRowDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前列同维度成员占比
	 */
	default void ratioCurColDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前表同维度成员占比
	 */
	default void ratioCurSheetDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 行占比
	 */
	default void ratioRow(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 列占比
	 */
	default void ratioCol(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 表占比
	 */
	default void ratioSheet(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前行同维度成员排名
	 */
	default void rankCurRowDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前列同维度成员排名
	 */
	default void rankCurColDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 当前表同维度成员排名
	 */
	default void rankCurSheetDMem(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 行排名
	 */
	default void rankRow(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 列排名
	 */
	default void rankCol(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 表排名
	 */
	default void rankSheet(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 选区求和
	 */
	default void curColCalSum(Object param) {
		// Multi-column action: a calculated column is produced only when at least two data columns
		// survive the filtering in the column builders. With one data column the scheme holds just
		// that column.
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 选区求积
	 */
	default void curColCalMul(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 选区求差
	 */
	default void curColCalDiff(Object param) {
		// Two-column action: the calculated column is added only when exactly two data columns are
		// built. A selection giving three or more distinct columns saves a scheme of plain data
		// columns.
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 选区求比
	 */
	default void curColCalRatio(Object param) {
		invokeAction((String) ((Map<?, ?>) param).get("invokemethod"));
	}
	
	/**
	 * 横向求和
	 */
	default void curRowCalSum(Object param) {
	}
	
	/**
	 * 横向求积
	 */
	default void curRowCalMul(Object param) {
	}
	
	/**
	 * 横向求差
	 */
	default void curRowCalDiff(Object param) {
	}
	
	/**
	 * 横向求比
	 */
	default void curRowCalRatio(Object param) {
	}
	
	/**
	 * 版本对比
	 */
	default void versionCompare(Object param) {
		// Modal version-comparison form. The model id and dataset id are passed as strings by
		// concatenating each with an empty string.
		FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_versioncompare");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getSpreadManager().getModelobj().getId()+"");
        formShowParameter.setCustomParam("DATASETID", getTemplateModel().getTemplateBaseInfo().getDatasetID() + "");
        
        // A null result means a fixed-layout selection with no qualifying area. The tip has
        // already been shown inside getSelectedColDimMems, so the form is simply not opened.
        Map<String, List<String>> compareDimMembers = getSelectedColDimMems(getSpreadManager(), getSpreadSelector());
        if (compareDimMembers == null) {
            return;
        }
        // When the selected columns carry no version member, the first member the manager holds
        // for the version dimension is sent as a single-element list. Which member comes first
        // follows the iteration order of that Set.
        if (!compareDimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
            Set<String> versionMembers = getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Version.getNumber());
            if (versionMembers != null && versionMembers.size() > 0) {
                compareDimMembers.put(SysDimensionEnum.Version.getNumber(), Collections.singletonList(versionMembers.iterator().next()));
            }
        }
        formShowParameter.setCustomParam("compareDimMembers", SerializationUtils.toJsonString(compareDimMembers));
        
        // Falls back to the model-level cache keyed by model id when the manager carries no cache
        // helper. getDefaultDimMember repeats the same fallback.
        IEbSpreadManager spreadManager = getSpreadManager();
        IModelCacheHelper modelCacheHelper = spreadManager.getModelCacheHelper();
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        }
        Map<String, Long> defaultDimMember = getDefaultDimMember(spreadManager, modelCacheHelper);
        if (defaultDimMember != null) {
            formShowParameter.setCustomParam("defaultDimMember", SerializationUtils.toJsonString(defaultDimMember));
        }
        if (spreadManager != null && spreadManager.getDimemsionViews() != null) {
            formShowParameter.setCustomParam("dimemsionViews", SerializationUtils.toJsonString(spreadManager.getDimemsionViews()));
        }
        // The form title is the template name joined to the version-compare action name with a
        // hyphen.
        formShowParameter.setCustomParam("name", getTemplateModel().getTemplateBaseInfo().getName() + "-" + QuickAnalyzeActionEnum.VERSION_COMPARE.getName());
        getView().showForm(formShowParameter);
	}
	
	/**
	 * 调用方法体
	 */
	default void invokeAction(String actionNumber) {
		// Flow: validate the action number, build the header, fill the column entries, stop with a
		// tip when none were built, save, then open the analysis form on the saved scheme id.
		IEbSpreadManager spreadManager = getSpreadManager();
		SpreadSelector selector = getSpreadSelector();
		ITemplateModel templateModel = getTemplateModel();
		// An action number unknown to QuickAnalyzeActionEnum yields an empty name. The method ends
		// here with a tip carrying that number, and nothing is created or saved.
		String actionName = QuickAnalyzeActionEnum.getNameByNumber(actionNumber);
		if (StringUtils.isEmpty(actionName)) {
			getView().showTipNotification(ResManager.loadResFormat("\u4e0d\u5b58\u5728\u5bf9\u5e94\u7684\u4fbf\u643a\u5206\u6790\u7c7b\u578b\uff1a%1", "IQuickAnalyzeSupport_1", "epm-eb-spread", actionNumber));
			return;
		}
		// Null when the manager, selector or template model is null, in which case the whole
		// action is silently skipped.
		DynamicObject dynamicObject = generateSchemeHeader(spreadManager, selector, templateModel);
		// Inclusive column span, e.g. start 4 and end 6 give 3. An inverted selector gives zero or
		// less and skips the action.
		int selectColCnt = selector.getEndCol() - selector.getStartCol() + 1;
		if (dynamicObject != null && selectColCnt > 0) {
			// Scheme name is the template name, a hyphen, then the action's display name, e.g. a
			// template named Plan gives "Plan-" followed by that name.
			String schemeName = templateModel.getTemplateBaseInfo().getName() + "-" + actionName;
			dynamicObject.set("name", schemeName);
			Long modelId = spreadManager.getModelobj().getId();
			Long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
			IModelCacheHelper modelCacheHelper = spreadManager.getModelCacheHelper();
	        if (modelCacheHelper == null) {
	            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
	        }
	        // A manager of neither type adds no entries, so the empty check below stops the
	        // action.
	        if (spreadManager instanceof EbSpreadManager) {
	        	generateSchemeCols_dy((EbSpreadManager) spreadManager, selector, dynamicObject, actionNumber);
	        } else if (spreadManager instanceof FixSpreadManager) {
	        	generateSchemeCols_fix((FixSpreadManager) spreadManager, selector, dynamicObject, actionNumber);
	        }
			// The builders only append to entryentity. An empty collection means every selected
			// column was filtered out, no area qualified, or a builder returned early, and nothing
			// is saved.
			if (dynamicObject.getDynamicObjectCollection("entryentity").isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u5206\u6790\u7684\u6570\u636e\u533a\u57df\u3002", "IQuickAnalyzeSupport_2", "epm-eb-spread"));
				return;
			}
			// The scheme must be persisted before the form opens, because the form receives only
			// the scheme id, not the object.
			SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
	        // 弹窗
	        IFormView formView = getView();
	        // Without a view the scheme is still saved, but nothing is shown.
	        if (formView != null) {
		        FormShowParameter formShowParameter = new FormShowParameter();
		        formShowParameter.setFormId("eb_diffanalysis");
		        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
		        formShowParameter.setCustomParam("eb_dataset", String.valueOf(dataSetId));
		        formShowParameter.setCustomParam("eb_diffanalyzescheme", dynamicObject.getString("id"));
		        // Default members and dimension views travel to the analysis form as JSON custom
		        // params, each only when non-null.
		        Map<String, Long> defaultDimMember = getDefaultDimMember(spreadManager, modelCacheHelper);
		        if (defaultDimMember != null) {
		            formShowParameter.setCustomParam("defaultDimMember", SerializationUtils.toJsonString(defaultDimMember));
		        }
		        if (spreadManager.getDimemsionViews() != null) {
		            formShowParameter.setCustomParam("dimemsionViews", SerializationUtils.toJsonString(spreadManager.getDimemsionViews()));
		        }
		        formView.showForm(formShowParameter);
	        }
		}
	}
	
	/**
	 * Collects, per column dimension number, the member numbers of every selected column, keeping
	 * first-seen dimension order and column order. Duplicates are kept, so two selected columns on
	 * the same version yield that version twice. Returns an empty map for any other manager type,
	 * and null only when a fixed layout has no qualifying area.
	 */
	default Map<String, List<String>> getSelectedColDimMems(IEbSpreadManager spreadManager, SpreadSelector selector) {
        Map<String, List<String>> selectedColDimMems = new LinkedHashMap<String, List<String>>();
        if (spreadManager instanceof EbSpreadManager) {
            EbSpreadManager ebSpreadManager = (EbSpreadManager) spreadManager;
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            List<List<CellDimMember>> colpartitionDimMems = ebSpreadManager.getColpartitionDimMems();
            // Dynamic layout: sheet column i indexes colpartitionDimMems directly, and position j
            // in each inner list matches position j in colpartitionDims. Example: dims [Period,
            // Version] with columns 3 and 4 holding [P1, V1] and [P2, V1] give {Period: [P1, P2],
            // Version: [V1, V1]}.
            for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
                List<CellDimMember> cellDimMembers = colpartitionDimMems.get(i);
                if (cellDimMembers != null) {
                    for (int j = 0; j < cellDimMembers.size(); j++) {
                        if (cellDimMembers.get(j) != null) {
                            List<String> dimMems = selectedColDimMems.get(colpartitionDims.get(j));
                            if (dimMems == null) {
                                dimMems = new LinkedList<String>();
                                selectedColDimMems.put(colpartitionDims.get(j), dimMems);
                            }
                            dimMems.add(cellDimMembers.get(j).getDimMemberNumber());
                        }
                    }
                }
            }
        } else if (spreadManager instanceof FixSpreadManager) {
            FixSpreadManager fixSpreadManager = (FixSpreadManager) spreadManager;
            List<MultiAreaManager> qualifiedAreas = new LinkedList<MultiAreaManager>();
            // Same area filter as generateSchemeCols_fix: rows must hold exactly Account, or
            // exactly Account and Metric. Example: rows [Account, Metric] need size 2 and qualify,
            // while rows [Account, Entity] need size 1 and fail.
            for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
                // 只在行上有科目、或科目和指标维度
                boolean onlyAccountInRow = multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Account.getNumber());
                onlyAccountInRow &= (multiAreaManager.getRowpartitionDims().size() == 
                            (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())?2:1));
                if (!onlyAccountInRow) {
                    continue;
                }
                MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
                int valueColStart = valueStart.getData_col_start();
                int valueColEnd = multiAreaManager.getAreaRange().getX_end();
                // The whole selection must fall inside the area's value columns, from its first
                // data column through the right edge of its range. A partial overlap disqualifies
                // the area.
                if (selector.getStartCol() >= valueColStart && selector.getEndCol() <= valueColEnd) {
                	qualifiedAreas.add(multiAreaManager);
                }
            }
            if (qualifiedAreas.isEmpty()) {
    			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u5206\u6790\u7684\u6570\u636e\u533a\u57df\u3002", "IQuickAnalyzeSupport_2", "epm-eb-spread"));
    			return null;
            }
            // Columns are the outer loop and areas the inner one, so when several areas cover the
            // same columns their members are interleaved per column.
            for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
            	for (MultiAreaManager multiAreaManager : qualifiedAreas) {
	                int dataColStart = multiAreaManager.getValueAreaStart().getData_col_start();
	                // Area column members are looked up by offset from the area's first data
	                // column, e.g. sheet column 7 in an area whose data starts at 5 reads offset
	                // 2.
	                Map<String, CellDimMember> cellDimMembers = multiAreaManager.getColpartitionDimMemsByCol(i - dataColStart);
	                if (cellDimMembers != null) {
	                    for (Map.Entry<String, CellDimMember> entry : cellDimMembers.entrySet()) {
	                        String dimNumber = entry.getKey();
	                        if (dimNumber == null || entry.getValue() == null) {
	                            continue;
	                        }
	                        List<String> dimMems = selectedColDimMems.get(dimNumber);
	                        if (dimMems == null) {
	                            dimMems = new LinkedList<String>();
	                            selectedColDimMems.put(dimNumber, dimMems);
	                        }
	                        dimMems.add(entry.getValue().getDimMemberNumber());
	                    }
	                }
            	}
            }
        }
        
        return selectedColDimMems;
    }
	
	/**
	 * 构建固定报表方案维度列
	 */
	default void generateSchemeCols_fix(FixSpreadManager fixSpreadManager, SpreadSelector selector,
			DynamicObject dynamicObject, String actionNumber) {
		// Fixed-layout builder that appends data and calculated columns to the scheme's
		// entryentity. It returns early after a tip when the page-view metric is not numeric or no
		// area qualifies.
		List<MultiAreaManager> qualifiedAreas = new LinkedList<MultiAreaManager>();
		IModelCacheHelper modelCacheHelper = fixSpreadManager.getModelCacheHelper();
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(fixSpreadManager.getModelobj().getId());
        }
        // Numeric metrics are those whose data type is currency or non-monetary. Only these pass
        // the metric checks below, which filter out areas and columns.
        Set<String> numberMetrics = new HashSet<String>(16);
        modelCacheHelper.getMembers(SysDimensionEnum.Metric.getNumber()).forEach(member-> {
        	if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) 
        			|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())) {
        		numberMetrics.add(member.getNumber());
        	}
        });
        // When metric sits in the page view, only the first metric member held by the manager is
        // checked, and a non-numeric one rejects the whole report.
        boolean metricInPageView = fixSpreadManager.getPageViewDims().containsKey(SysDimensionEnum.Metric.getNumber());
        if (metricInPageView) {
        	 Set<String> pvMetrics = fixSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        	 if (pvMetrics != null && pvMetrics.size() > 0) {
        		 if (!numberMetrics.contains(pvMetrics.iterator().next())) {
		    			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u5206\u6790\u7684\u6570\u636e\u533a\u57df\u3002", "IQuickAnalyzeSupport_2", "epm-eb-spread"));
		    			return;
        		 }
        	 }
        }
        for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
            // 只在行上有科目、或科目和指标维度
            boolean onlyAccountInRow = multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Account.getNumber());
            onlyAccountInRow &= (multiAreaManager.getRowpartitionDims().size() == 
                        (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())?2:1));
            if (!onlyAccountInRow) {
                continue;
            }
            MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
            int valueColStart = valueStart.getData_col_start();
            int valueColEnd = multiAreaManager.getAreaRange().getX_end();
            int valueRowStart = valueStart.getData_row_start();
            int valueRowEnd = multiAreaManager.getAreaRange().getY_end();
            // An area with metric on its columns, and not in the page view, qualifies only if at
            // least one selected column carries a numeric metric. The break stops at the first
            // such column, so the area is added once.
            if (selector.getStartCol() >= valueColStart && selector.getEndCol() <= valueColEnd) {
            	if (!metricInPageView && multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
		            for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
		                int dataColStart = multiAreaManager.getValueAreaStart().getData_col_start();
		                Map<String, CellDimMember> cellDimMembers = multiAreaManager.getColpartitionDimMemsByCol(i - dataColStart);
		                if (cellDimMembers != null) {
		                	CellDimMember metricDimMem = cellDimMembers.get(SysDimensionEnum.Metric.getNumber());
		                	if (metricDimMem != null && numberMetrics.contains(metricDimMem.getDimMemberNumber())) {
		                		qualifiedAreas.add(multiAreaManager);
		                		break;
		                	}
		                }
		            }
            	} else {
            		// Without metric on the columns, or with it in the page view and already
            		// checked above, a range match alone qualifies the area.
            		qualifiedAreas.add(multiAreaManager);
            	}
            }
        }
        if (qualifiedAreas.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u5206\u6790\u7684\u6570\u636e\u533a\u57df\u3002", "IQuickAnalyzeSupport_2", "epm-eb-spread"));
			return;
        }
        // colIndex both picks the next pre-generated id and sets seq, so ids and seq advance
        // together in insertion order.
        int colIndex = 0;
        int selectColCnt = selector.getEndCol() - selector.getStartCol() + 1;
        // Reserves two ids per selected column per qualifying area: one for the data column and
        // one for its optional calculated column, e.g. 3 columns and 2 areas reserve 12. The
        // single extra id for a two- or multi-column calculation fits, because those actions add
        // no per-column calculated column.
        long[] entryIds = DBServiceHelper.genLongIds(
                "t_eb_analyzeschemecols", selectColCnt * 2 * qualifiedAreas.size());
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<String> colNames = new HashSet<String>(16);
        for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
        	for (MultiAreaManager multiAreaManager : qualifiedAreas) {
	            // 构建数据列
	            int dataColStart = multiAreaManager.getValueAreaStart().getData_col_start();
	            List<String> colpartitionDims = multiAreaManager.getColpartitionDims();
	            // The area's page-view members seed the column config first. Column members put
	            // afterwards replace any page-view entry for the same dimension.
	            Map<String, PageViewDimMember> pvDimMembers = multiAreaManager.getAreaPageViewDims();
	            Map<String, CellDimMember> cellDimMembers = multiAreaManager.getColpartitionDimMemsByCol(i - dataColStart);
	            if (cellDimMembers != null) {
	            	// A column whose metric member is not numeric is dropped, but a column without
	            	// a metric member passes.
	            	CellDimMember metricDimMem = cellDimMembers.get(SysDimensionEnum.Metric.getNumber());
	            	if (metricDimMem != null && !numberMetrics.contains(metricDimMem.getDimMemberNumber())) {
	            		continue;
	            	}
                    String colName = null;
                    StringBuilder sb = new StringBuilder();
                    Map<String, String> dataColConfigMap = new HashMap<String, String>(16);
                    if (pvDimMembers != null) {
                        for (Map.Entry<String, PageViewDimMember> pvdm : pvDimMembers.entrySet()) {
                            if (pvdm.getKey() != null && pvdm.getValue() != null) {
                                dataColConfigMap.put(pvdm.getKey(), pvdm.getValue().getNumber());
                            }
                        }
                    }
                    // Walks the column dimensions by position, for as many entries as the cell map
                    // holds, and looks each member up by its dimension number. A member missing
                    // from the model cache is left out of both the name and the config.
                    for (int j = 0; j < cellDimMembers.size(); j++) {
                        Member cacheMem = modelCacheHelper.getMember(colpartitionDims.get(j), cellDimMembers.get(colpartitionDims.get(j)).getDimMemberNumber());
                        if (cacheMem != null) {
                            sb.append(cacheMem.getName()).append("-");
                            dataColConfigMap.put(colpartitionDims.get(j), cacheMem.getNumber());
                        }
                    }
                    // The name is the member names joined by hyphens with the trailing one
                    // trimmed, e.g. Budget and Jan give "Budget-Jan". A name already used by an
                    // earlier column or area is skipped, which collapses repeats across areas.
                    if (sb.length() > 0) {
                    	colName = sb.substring(0, sb.length() - 1);
                        if (colNames.contains(colName)) {
                        	continue;
                        }
                        colNames.add(colName);
                    	// DATA column whose config JSON maps each dimension number to a member
                    	// number, page-view dimensions included.
                    	DynamicObject dataCol = entryentity.addNew();
                    	dataCol.set("id", entryIds[colIndex]);
                    	dataCol.set("seq", colIndex);
                    	dataCol.set("coltype", DataRowEnum.DATA.getIndex());
                    	dataCol.set("colname", colName);
                    	dataCol.set("colconfigjson", SerializationUtils.toJsonString(dataColConfigMap));
                    	colIndex++;
                        // For single-column actions the calculated column goes right after its
                        // data column, taking the next id and seq.
                        if (SINGLE_COL_ACTIONS.contains(actionNumber)) {
                        	// 添加数据列计算
                        	singleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex, dataCol);
                        	colIndex++;
                        }
                    }
	            }
        	}
        }
        // At this point entryentity holds only data columns, since two- and multi-column actions
        // are not single-column actions. Its size is therefore the count of distinct data columns.
        if (DOUBLE_COL_ACTIONS.contains(actionNumber) && entryentity.size() == 2) {
        	// 添加2列计算列
        	doubleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex);
        	// Difference and ratio are two-column actions only, so with more than two entries no
        	// calculated column is added for them.
        	colIndex++;
        }  else if (MULTIPLE_COL_ACTIONS.contains(actionNumber) && entryentity.size() >= 2) {
        	// 添加多列计算列
        	multipleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex);
        	colIndex++;
        }
	}
	
	/**
	 * 构建动态报表方案维度列
	 */
	default void generateSchemeCols_dy(EbSpreadManager ebSpreadManager, SpreadSelector selector,
			DynamicObject dynamicObject, String actionNumber) {
		// Dynamic-layout builder. Null arguments are ignored without a tip.
		if (ebSpreadManager == null || selector == null || dynamicObject == null) {
			return;
		}
		IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
        }
        Set<String> numberMetrics = new HashSet<String>(16);
        modelCacheHelper.getMembers(SysDimensionEnum.Metric.getNumber()).forEach(member-> {
        	if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) 
        			|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())) {
        		numberMetrics.add(member.getNumber());
        	}
        });
        // 确保至少有一个货币型或非货币型指标
        boolean isMetricInRow = ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber());
        // With metric on rows, the report must hold at least one numeric metric member, otherwise
        // a tip ends the build. A null member set lets the build continue.
        if (isMetricInRow) {
        	Set<String> metrics = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        	if (metrics != null && !metrics.stream().anyMatch(e->numberMetrics.contains(e))) {
    			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u5206\u6790\u7684\u6570\u636e\u533a\u57df\u3002", "IQuickAnalyzeSupport_2", "epm-eb-spread"));
    			return;
        	}
        }
		List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
		List<List<CellDimMember>> colpartitionDimMems = ebSpreadManager.getColpartitionDimMems();
        int colIndex = 0;
        int selectColCnt = selector.getEndCol() - selector.getStartCol() + 1;
        // Two ids per selected column: one for the data column and one for its optional calculated
        // column. E.g. 3 columns reserve 6, and a sum over 3 data columns uses ids 0 to 3.
        long[] entryIds = DBServiceHelper.genLongIds(
                "t_eb_analyzeschemecols", selectColCnt * 2);
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<String> colNames = new HashSet<String>(16);
        for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
            // The j-th cell member pairs with the j-th column dimension. A null list for a column
            // skips it.
            List<CellDimMember> cellDimMembers = colpartitionDimMems.get(i);
            if (cellDimMembers != null) {
                String colName = null;
                StringBuilder sb = new StringBuilder();
                Map<String, String> dataColConfigMap = new HashMap<String, String>(cellDimMembers.size());
                for (int j = 0; j < cellDimMembers.size(); j++) {
                    Member cacheMem = modelCacheHelper.getMember(colpartitionDims.get(j), cellDimMembers.get(j).getDimMemberNumber());
                    if (cacheMem != null) {
                    	// Any member of the metric dimension that is not numeric discards the
                    	// whole column. Nulling sb marks that for the check below.
                    	if (SysDimensionEnum.Metric.getNumber().equals(cacheMem.getDimension().getNumber()) && !numberMetrics.contains(cacheMem.getNumber())) {
                    		sb = null;
                    		break;
                    	}
                        sb.append(cacheMem.getName()).append("-");
                        dataColConfigMap.put(colpartitionDims.get(j), cacheMem.getNumber());
                    }
                }
                // Skips discarded columns and columns where no member resolved in the cache. A
                // name seen before is skipped, so duplicate member combinations give one column.
                if (sb != null && sb.length() > 0) {
                	colName = sb.substring(0, sb.length() - 1);
                    if (colNames.contains(colName)) {
                    	continue;
                    }
                    colNames.add(colName);
                	DynamicObject dataCol = entryentity.addNew();
                	dataCol.set("id", entryIds[colIndex]);
                	dataCol.set("seq", colIndex);
                	dataCol.set("coltype", DataRowEnum.DATA.getIndex());
                	dataCol.set("colname", colName);

                	dataCol.set("colconfigjson", SerializationUtils.toJsonString(dataColConfigMap));
                	colIndex++;
                	// 添加数据列计算
                	if (SINGLE_COL_ACTIONS.contains(actionNumber)) {
                		singleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex, dataCol);
                		colIndex++;
                	}
                }
            }
        }
        // Same finishing step as the fixed builder: a difference or ratio needs exactly two data
        // columns, and a sum or product at least two.
        if (DOUBLE_COL_ACTIONS.contains(actionNumber) && entryentity.size() == 2) {
        	// 添加2列计算列
        	doubleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex);
        	colIndex++;
        }  else if (MULTIPLE_COL_ACTIONS.contains(actionNumber) && entryentity.size() >= 2) {
        	// 添加多列计算列
        	multipleColAction(actionNumber, entryentity, entryIds[colIndex], colIndex);
        	colIndex++;
        }
	}
	
	/**
	 * 单列计算类
	 */
	default void singleColAction(String actionNumber, DynamicObjectCollection entryentity, Long entryId, int colIndex, DynamicObject dataCol) {
    	// Appends one CUSTOM column whose expression calls the action by number on the data
    	// column, referenced as A plus its id. E.g. yearOnYear over data column id 1001 gives
    	// yearOnYear(A1001). Its display name wraps the data column name in the action's display
    	// name.
    	DynamicObject calCol = entryentity.addNew();
    	calCol.set("id", entryId);
    	calCol.set("seq", colIndex);
    	calCol.set("coltype", DataRowEnum.CUSTOM.getIndex());
    	calCol.set("colname", String.format(QuickAnalyzeActionEnum.getNameByNumber(actionNumber) + "(%s)", dataCol.getString("colname")));
    	Map<String, String> calColConfigMap = new HashMap<String, String>(2);
    	calColConfigMap.put("_EXPRESSION", String.format(actionNumber + "(%s)", "A" + dataCol.get("id")));
    	calColConfigMap.put("_EXPRESSION_DISP", (String) calCol.get("colname"));
    	// 百分比. 同比、环比
    	if (QuickAnalyzeActionEnum.YEAR_ON_YEAR.getNumber().equals(actionNumber)
    			|| QuickAnalyzeActionEnum.MONTH_ON_MONTH.getNumber().equals(actionNumber)) {
    		// Year-on-year and month-on-month results are shown as grouped percentages with two
    		// decimals. Other single-column actions get no display format.
    		calColConfigMap.put("_DISP_FORMAT", "#,##0.00%");
    	}
    	calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));
	}
	
	/**
	 * 2列计算类
	 */
	default void doubleColAction(String actionNumber, DynamicObjectCollection entryentity, Long entryId, int colIndex) {
    	// Reads only entries 0 and 1, so it must run before any other column is added. Any size
    	// other than exactly two makes it a no-op.
    	if (entryentity == null || entryentity.size() != 2) {
    		return;
    	}
    	DynamicObject col1 = entryentity.get(0);
    	DynamicObject col2 = entryentity.get(1);
    	DynamicObject calCol = entryentity.addNew();
    	calCol.set("id", entryId);
    	calCol.set("seq", colIndex);
    	calCol.set("coltype", DataRowEnum.CUSTOM.getIndex());
    	// 2列差
    	if (QuickAnalyzeActionEnum.CURCOL_CAL_DIFF.getNumber().equals(actionNumber)) {
    		calCol.set("colname", String.format("%s-%s", col1.getString("colname"), col2.getString("colname")));
	    	Map<String, String> calColConfigMap = new HashMap<String, String>(2);
	    	// The difference is the first column minus the second in entry order, e.g. ids 11 and
	    	// 12 give A11-A12.
	    	calColConfigMap.put("_EXPRESSION", String.format("%s-%s", "A" + col1.get("id"), "A" + col2.get("id")));
	    	calColConfigMap.put("_EXPRESSION_DISP", calCol.getString("colname"));
	    	calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));
	    // 2列比
    	} else if (QuickAnalyzeActionEnum.CURCOL_CAL_RATIO.getNumber().equals(actionNumber)) {
    		calCol.set("colname", String.format("(%s-%s)/ %s", col1.getString("colname"), col2.getString("colname"), col2.getString("colname")));
    		Map<String, String> calColConfigMap = new HashMap<String, String>(3);
	    	// The ratio is the change of the first column relative to the second, e.g. ids 11 and
	    	// 12 give (A11-A12)/ A12, shown as a percentage.
	    	calColConfigMap.put("_EXPRESSION", String.format("(%s-%s)/ %s", "A" + col1.get("id"), "A" + col2.get("id"), "A" + col2.get("id")));
	    	calColConfigMap.put("_EXPRESSION_DISP", calCol.getString("colname"));
	    	calColConfigMap.put("_DISP_FORMAT", "0.00%");
	    	calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));
    	} else {
    		throw new KDBizException("Not supported double col action: " + actionNumber);
    	}
	}
	
	/**
	 * 多列计算类
	 */
	default void multipleColAction(String actionNumber, DynamicObjectCollection entryentity, long entryId, int colIndex) {
		// Fewer than two entries makes this a no-op.
		if (entryentity == null || entryentity.size() < 2) {
			return;
		}
		boolean sum = QuickAnalyzeActionEnum.CURCOL_CAL_SUM.getNumber().equals(actionNumber);
		boolean mul = QuickAnalyzeActionEnum.CURCOL_CAL_MUL.getNumber().equals(actionNumber);
		// 多列和或积
    	if (sum || mul) {
        	StringBuilder sb_name = new StringBuilder();
        	StringBuilder sb_expr = new StringBuilder();
    		// Joins every entry in the collection with + or *, so the result covers all columns
    		// present at call time. E.g. ids 1, 2 and 3 with sum give A1+A2+A3, and the trailing
    		// operator is trimmed below.
    		for (DynamicObject col : entryentity) {
        		sb_name.append(col.getString("colname")).append(sum?"+":"*");
        		sb_expr.append("A").append(col.get("id")).append(sum?"+":"*");
        	}
        	// Always true once two entries exist, so the calculated column is appended at the next
        	// id and seq.
        	if (sb_name.length() > 0 && sb_expr.length() > 0) {
        		DynamicObject calCol = entryentity.addNew();
            	calCol.set("id", entryId);
            	calCol.set("seq", colIndex);
            	calCol.set("coltype", DataRowEnum.CUSTOM.getIndex());
            	calCol.set("colname", sb_name.substring(0, sb_name.length() - 1));
            	Map<String, String> calColConfigMap = new HashMap<String, String>(2);
            	calColConfigMap.put("_EXPRESSION", sb_expr.substring(0, sb_expr.length() - 1));
            	calColConfigMap.put("_EXPRESSION_DISP", (String) calCol.get("colname"));
            	calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));
        	}
    	} else {
    		// Only sum and product are supported here. Any other action number throws.
    		throw new KDBizException("Not supported multiple col action: " + actionNumber);
    	}
	}
	
	/**
     * 获取SpreadManager
     */
    default IEbSpreadManager getSpreadManager() {
    	// Each getter below returns null when the implementor lacks the matching plugin base
    	// class.
    	if (this instanceof AbstractSpreadPlugin) {
    		return ((AbstractSpreadPlugin) this).getSpreadManager();
    	}
    	return null;
    }
    
    /**
     * 获取构建分析方案选区
     */
    default SpreadSelector getSpreadSelector() {
    	if (this instanceof AbstractSpreadPlugin) {
    		return ((AbstractSpreadPlugin) this).getSpreadSelector();
    	}
    	return null;
    }
    
    /**
     * 获取Spread容器
     */
    default ISpreadContainer getSpreadContainer() {
    	if (this instanceof AbstractSpreadPlugin) {
    		return ((AbstractSpreadPlugin) this).getspreadContainer();
    	}
    	return null;
    }
    
    /**
     * 获取模板模型
     */
    default ITemplateModel getTemplateModel() {
    	// The template model needs the AbstractReportPlugin base, not just AbstractSpreadPlugin.
    	if (this instanceof AbstractReportPlugin) {
    		return ((AbstractReportPlugin) this).getTemplateModel();
    	}
    	return null;
    }
    
    /**
     * 获取View
     */
    default IFormView getView() {
    	if (this instanceof AbstractFormPlugin) {
    		return ((AbstractFormPlugin) this).getView();
    	}
    	return null;
    }


    /**
     * 构建分析方案表头
     */
    default DynamicObject generateSchemeHeader(IEbSpreadManager spreadManager, SpreadSelector selector,
    		ITemplateModel templateModel) {
    	// Returns null when any input is missing, and invokeAction treats that as nothing to do.
    	if (spreadManager != null && selector != null && templateModel != null) {
            String userId = RequestContext.get().getUserId();
            Date now = TimeServiceHelper.now();
            // The global id also becomes the scheme number suffix, e.g. id 42 gives number Q-42.
            long id = DBServiceHelper.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
            dynamicObject.set("id", id);
            dynamicObject.set("number", "Q-" + id);
            dynamicObject.set("type", 1);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);
            // The model and dataset fields link the scheme to the report it was built from.
            dynamicObject.set("model", spreadManager.getModelobj().getId());
            // 数据集
            dynamicObject.set("dataset", templateModel.getTemplateBaseInfo().getDatasetID());
            // TOP科目配置
            Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
            Collection<String> topItems = null;
            // Top account items are the template's quoted Account members, sorted and
            // comma-joined, e.g. {B, A} gives "A,B". An empty collection leaves configjson unset.
            if (quoteMembers != null && (topItems = quoteMembers.get(SysDimensionEnum.Account.getNumber()))!= null) {
                List<String> sorted = new ArrayList<String>(topItems);
                Collections.sort(sorted);
                StringBuilder sb = new StringBuilder();
                for (String topItem : sorted) {
                    sb.append(topItem).append(",");
                }
                if (sb.length() > 0) {
                    Map<String, String> configMap = Maps.newHashMapWithExpectedSize(1);
                    configMap.put("TOP_ITEMS", sb.substring(0, sb.length() - 1));
                    dynamicObject.set("configjson", SerializationUtils.toJsonString(configMap));
                }
            }

            return dynamicObject;
    	} else {
    		return null;
    	}
    }
    
    /**
     * 获取各维度的默认成员
     */
    default Map<String, Long> getDefaultDimMember(IEbSpreadManager spreadManager, IModelCacheHelper modelCacheHelper) {
    	// Returns null when the manager or its dimension map is missing, and callers then pass no
    	// defaultDimMember.
    	if (spreadManager == null || spreadManager.getAlldimensionWithMembers() == null) {
    		return null;
    	} else {
    		if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
            }
    		Map<String, Long> defaultDimMember = new HashMap<String, Long>(spreadManager.getAlldimensionWithMembers().size());
    		Map<String, Long> dimViews = spreadManager.getDimemsionViews();
            // For each dimension, the first member in its set's iteration order is resolved in the
            // cache under that dimension's view id. The result is stored as dimension number to
            // member id, and empty dimensions and members not found are left out.
            for (Map.Entry<String, Set<String>> entry : spreadManager.getAlldimensionWithMembers().entrySet()) {
                String dimNumber;
                Member cacheMember;
                if (entry.getValue() == null || entry.getValue().size() <= 0) {
                    continue;
                }
                dimNumber = entry.getKey();
                String memNumber = entry.getValue().iterator().next();
                cacheMember = modelCacheHelper.getMember(dimNumber, dimViews.get(dimNumber), memNumber);
                if (cacheMember != null) {
                    defaultDimMember.put(dimNumber, cacheMember.getId());
                }
            }
            return defaultDimMember;
    	}
    }
}
