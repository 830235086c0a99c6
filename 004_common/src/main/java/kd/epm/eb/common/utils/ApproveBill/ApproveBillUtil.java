/*
 * Static helpers for approval bills and report task panels. They decode stored task-process id
 * sets and page-dimension maps, build a '#'-joined report combination key, and read a compressed
 * status map from a form's page cache. A per-thread click type ties collecting ids to the panel
 * card in use. collectTaskProcessIds adds ids only while the type is set and matches. getPanelKey
 * maps a card key to its panel and clears the type, so it must run after collecting.
 */
package kd.epm.eb.common.utils.ApproveBill;

import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

public class ApproveBillUtil {



	/**
	 * Each thread has its own value. It stays set until getPanelKey removes it.
	 */
	public static final ThreadLocal<String> TASK_CLICK_TYPE = new ThreadLocal<>();


    public static Set<Long> getTaskProcessIdSet(String jsonString){
        final Set<Long> taskProcessIdSet ;
        // A blank input gives an empty mutable set. Text starting with "r" is decoded as
        // serialized bytes, and other text is parsed as a JSON set. Either way the elements are
        // converted to Longs.
        if(StringUtils.isNotBlank(jsonString)) {
            if(jsonString.startsWith("r")){
                taskProcessIdSet = (Set) ObjectSerialUtil.deSerializedBytes(jsonString);
            }else{
                taskProcessIdSet = SerializationUtils.fromJsonString(jsonString ,Set.class);
            }
            return  IDUtils.toLongs(taskProcessIdSet);
        }
        return new HashSet<>(1);
    }

    public static Map<String, ArrayList<String>> getPageDimMap( String jsonString){
        Map<String, ArrayList<String>> str2ObjMap ;
        // jsonString must not be null, because startsWith is called with no blank check.
        if(jsonString.startsWith("r")){
            str2ObjMap = (Map<String, ArrayList<String>>) ObjectSerialUtil.deSerializedBytes(jsonString);
        }else{
            str2ObjMap = (Map<String, ArrayList<String>>) SerializationUtils.fromJsonString(jsonString ,Map.class);
        }
        return str2ObjMap;
    }


    public static String getReportProcessCombination(ReportProcess reportProcess,
                                                     Long entityId){
        // Example: model 1, template 2, entity 3, period 4, data type 5 and version 6 give
        // "1#2#3#4#5#6". A null id is written as "null".
        final String reportCombination = reportProcess.getModelId() + "#"
                                         + reportProcess.getTemplateId() + "#"
                                         +entityId + "#"
                                         + reportProcess.getPeriodId() + "#"
                                         + reportProcess.getDataTypeId() + "#"
                                         + reportProcess.getVersionId();
        return reportCombination;

    }

	/**
	 * 数字面板卡对应的面板标识，并清除当前点击类型
	 */
	public static String getPanelKey(String key) {
		String panelKey = null;
		// Switching on a null String throws NullPointerException, so key must be non-null. Any key
		// not listed gives null, and the click type is still cleared.
		switch (key) {
			case "notsubmittednum":
				panelKey = "notsubmittedpanel";
				break;
			case "submittednum":
				panelKey = "submittedpanel";
				break;
			case "allnum":
				panelKey = "allpanel";
				break;
			case "overduenum":
				panelKey = "overduepanel";
				break;
			default:
				break;
		}

		TASK_CLICK_TYPE.remove();
		return panelKey;
	}

	/**
	 * 收集关联的报表流程Id
	 * @param taskProcessIds 报表流程Id
	 * @param type 数据面板卡类型
	 * @param taskProcessId 任务流程Id
	 */
	public static void collectTaskProcessIds(List<String> taskProcessIds, String type, String taskProcessId) {
		//校验来源：当前操作类型是否该方法收集的类型
		String clickType = TASK_CLICK_TYPE.get();
		// Ids are added only while a click type is set on this thread and equals type.
		if (clickType == null) {
			return;
		}
		if (!clickType.equals(type)) {
			return;
		}
		//校验数据有效性
		if (StringUtils.isEmpty(taskProcessId)) {
			return;
		}
		taskProcessIds.add(taskProcessId);
	}

	/**
	 * 从缓存中获取报表流程状态集合
	 *
	 * @param view 管理报表
	 * @return 映射关系【报表流程Id至状态】
	 */
	public static Map<Long, String> loadTaskProcessStatusMap(IFormView view) {
		Map<Long, String> processStatusMap = new HashMap<>(10);
		if (view == null) {
			return processStatusMap;
		}
		if (view.getPageCache() == null) {
			return processStatusMap;
		}
		String processStatusMapStr = view.getPageCache().getBigObject("reportProcessStatusMap");
		// The cached value is Base64 text of GZIP-compressed JSON, which is parsed into Long keys
		// and String values. If the view, its page cache or the cached string is missing, an empty
		// map is returned instead.
		if (StringUtils.isNotEmpty(processStatusMapStr)) {
			JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, Long.class, String.class);
			processStatusMap = (Map<Long, String>) JSONUtils.parse(GZIPUtils.unZipAndBase64(processStatusMapStr), javaType);
		}
		return processStatusMap;
	}

}
