/*
 * Reads per-model control parameters for budget adjustment and redistribution bills. Most lookups
 * go through getParamMap, which joins the parameter-setting table to the parameter tree by node
 * code and parses the stored JSON into a Map. getCode picks that code from the form type and
 * whether the model is expense budget. Reduce-occupation settings are read instead from the
 * reduce_occupation_budget entity, keyed by model and business model, where business model 0
 * serves as the model-wide fallback. The unweave-report-confirm flag is cached per model as JSON
 * until clearUnWeaveReportConfirmByCache removes the entry.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class ControlParamsSettingUtil {

    /**
     * Key prefix; the model id is appended to form the per-model cache key used by
     * getUnWeaveReportConfirm and clearUnWeaveReportConfirmByCache.
     */
    public static final String CACHE_REPORT_UN_WEAVE_REPORT_CONFIRM = "cache_report_unweavereportconfirm";

	private ControlParamsSettingUtil() {
	}

	/**
	 * Reads the flag from the first row matching both model and business model. isAdjust selects
	 * reduce_adjust, otherwise reduce_redistribute. It returns false when no row matches, and does
	 * not fall back to the business-model-0 row.
	 */
	public static boolean getOpenReduceBillIds(long modelId, long bizModelId, boolean isAdjust) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("bussinessmodel", "=", bizModelId));
		String selectFields = "id, model, bussinessmodel, reduce_adjust, reduce_redistribute";
		DynamicObjectCollection results = QueryServiceHelper.query("reduce_occupation_budget", selectFields, builder.toArray(), null);
		if (results == null || results.size() == 0) {
			return false;
		}

		return isAdjust ? results.get(0).getBoolean("reduce_adjust") : results.get(0).getBoolean("reduce_redistribute");
	}

	/**
	 * 获取开启恢复预算占用数据的变更表行ID
	 */
	public static Set<Long> getOpenReduceBillIds(List<Object> successPkIds, boolean isAdjust) {
		// Returning early avoids running an IN query with an empty id list.
		if (successPkIds == null || successPkIds.isEmpty()) {
			return Collections.emptySet();
		}

		// 1.获取所有的调整表/调剂表数据
		Set<Long> openReduceIds = Sets.newHashSetWithExpectedSize(successPkIds.size());
		// Maps each bill id to its business model, so the flag can be resolved per bill in step 3.
		Map<Long, Long> idsMap = new HashMap<>(16);
		DynamicObjectCollection adjusts = QueryServiceHelper.query("eb_adjustbill", "id,bizmodel,model", new QFilter("id", "in", successPkIds).toArray());
		for (DynamicObject adjust : adjusts) {
			idsMap.put(adjust.getLong("id"), adjust.getLong("bizmodel"));
		}

		// 2.获取预算占用回收指标
		Map<Long, Boolean> idOpenMap = new HashMap<>(16);
		// Takes the model from the first loaded bill and reads reduce settings for that model
		// only.
		QFilter qfs = new QFilter("model", "=", adjusts.get(0).getLong("model"));
		String selectFields = "id,model,bussinessmodel,reduce_adjust,reduce_redistribute";
		// Rows come newest first, and each later put overwrites the earlier one. If one business
		// model has several rows, the oldest modified row's flag ends up in idOpenMap.
		DynamicObjectCollection reduces = QueryServiceHelper.query("reduce_occupation_budget", selectFields, qfs.toArray(), "modifytime desc");
		if (reduces.isEmpty()) {
			return openReduceIds; // 没有预算占用配置
		}

		String param = isAdjust ? "reduce_adjust" : "reduce_redistribute";
		for (DynamicObject reduce : reduces) {
			idOpenMap.put(reduce.getLong("bussinessmodel"), reduce.getBoolean(param));
		}

		// 3.比对是否开启预算占用回收
		for (Map.Entry<Long, Long> entry : idsMap.entrySet()) {
			// A row for the bill's own business model decides the result, even when its flag is
			// false. Example: bill 101 with bizmodel 5 is added if row 5 is true. It is skipped if
			// row 5 is false. If there is no row 5, the model-wide row 0 decides.
			if (idOpenMap.get(entry.getValue()) != null && idOpenMap.get(entry.getValue())) {
				openReduceIds.add(entry.getKey());
			}
			else if (idOpenMap.get(entry.getValue()) == null && Boolean.TRUE.equals(idOpenMap.get(0L))) {
				openReduceIds.add(entry.getKey());
			}
		}
		return openReduceIds;
	}
	
	/**
	 * Checks only the model-wide row (bussinessmodel 0), loaded through the cache. The result is
	 * true if either the adjust or the redistribute flag is on. A null or 0 model returns false
	 * without a query.
	 */
	public static boolean hasOpenBudgetOccupation(Long modelId) {
		if (modelId == null || modelId == 0L) {
			return false;
		}
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("bussinessmodel", "=", 0L));
		DynamicObject byId = BusinessDataServiceHelper.loadSingleFromCache("reduce_occupation_budget", "id,reduce_adjust,reduce_redistribute", builder.toArray());
		if (byId != null) {
			return byId.getBoolean("reduce_adjust") || byId.getBoolean("reduce_redistribute");
		}
		
		return false;
	}
	
	/**
	 * 查看是否即审即生效
	 * 
	 * @param modelId
	 * @param formType 调整单类型(1: 调整单   4: 调剂单)
	 *                 
	 * @return boolean 结果，是 :true; 否 : false
	 * */
	public static boolean isOnOrder(Long modelId, String formType){
		boolean onOrder = false;
		
		// Always resolves the expense-budget code: "1" gives EB_ADJUST, and any other form type
		// gives EB_REDISTRIBUTE. It returns false when the model has no parameter row.
		Map paramMap = getParamMap(modelId, getCode(formType, true));
		if(Objects.nonNull(paramMap)) {
			// 即审即生效
			onOrder = (boolean)paramMap.get("on_order");
		}
		
		return onOrder;		
	}
	
	/**
	 * 获取审批操作记录：全部，仅最后一条,不获取
	 * 
	 * @param modelId
	 *               模型Id
	 * @param formType
	 *               单据类型
	 * @param isExpenseBudget
	 *                   是否费用预算
	 * @return  结果： AT的值为EntityInput 全部:ATTotal 最后一条:ATLast 不获取:ATNone
	 * 
	 * */
	public static String getAuditTrail(Long modelId, String formType, boolean isExpenseBudget) {
		
		String auditTrail = "EntityInput";
		// Falls back to "EntityInput" when no setting exists. Otherwise it returns the number
		// field of the adjust_small sub-map.
		Map paramMap = getParamMap(modelId, getCode(formType, isExpenseBudget));
		if(Objects.nonNull(paramMap)) {
			// 审批日志隐藏
			Map adjustSmallMap = (Map)paramMap.get("adjust_small");
			auditTrail = (String)adjustSmallMap.get("number");
		}		
		return auditTrail;
	}
	
	/**
	 * 获取审批操作记录的显示方式
	 * 
	 * @param modelId
	 * 			模型Id
	 * @param formType
	 * 			单据类型
	 * @param isExpenseBudget
	 * 			是否费用预算
	 *                   
	 * @return  默认是ATTotal，是否显示全部，仅最后一条,不获取
	 * 
	 * */
	public static String getAuditTrailShow(Long modelId, String formType, boolean isExpenseBudget) {

		String auditTrail = "ATTotal";
		// Falls back to "ATTotal" when no setting exists. Otherwise it returns the number field of
		// the adjust_show sub-map.
		Map paramMap = getParamMap(modelId, getCode(formType, isExpenseBudget));

		if(Objects.nonNull(paramMap)) {
			// 审批日志显示
			Map adjustSmallMap = (Map)paramMap.get("adjust_show");
			auditTrail = (String)adjustSmallMap.get("number");
		}	
		return auditTrail;
	}

	/**
	 * 判断预算占用回收是否开启
	 * @param modelId
	 */
	public static boolean isOpenReduceBill(Long modelId) {
		boolean isOpenReduce = false;
		// Reads the budget-control node and reports true when either reduce flag is set.
		Map paramMap = getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
		if(Objects.nonNull(paramMap)) {
			isOpenReduce = (boolean)paramMap.get("reduce_adjust") || (boolean)paramMap.get("reduce_redistribute");
		}
		
		return isOpenReduce;
	}
	
	/**
	 * 判断预算占用回收是否开启
	 * @param modelId
	 */
	public static boolean isOpenReduceBill(Long modelId, String formType) {
		
		boolean isOpenReduce = false;
		Map paramMap = getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
		if(Objects.nonNull(paramMap)) {
			// A form type of "1" reads reduce_adjust. Any other value, including null, reads
			// reduce_redistribute.
			isOpenReduce = "1".equals(formType) ? (boolean)paramMap.get("reduce_adjust") : (boolean)paramMap.get("reduce_redistribute");
		}		
		return isOpenReduce;
	}

	/**
	 * 锁定组织（true/false)
	 */
	public static boolean isLockOrgUnit(Long modelId) {
		boolean isLockOrgUnit=false;
		Map paramMap = getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
		// Boolean.TRUE.equals maps a missing row, a missing key and an explicit false all to
		// false.
		isLockOrgUnit = Boolean.TRUE.equals(paramMap == null ? null : paramMap.get("lock_orgunit"));
		return isLockOrgUnit;
	}
	
	/**
	 * 平衡检查是否预算占用
	 */
	public static boolean isBalanceCheckOccupation(Long modelId) {
		boolean isBalanceCheckOccupation = false;
		Map paramMap = getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
		// Same null-tolerant pattern as lock_orgunit, applied to the balancecheckoccupation key.
		isBalanceCheckOccupation = Boolean.TRUE.equals(paramMap == null ? null : paramMap.get("balancecheckoccupation"));
		return isBalanceCheckOccupation;
	}
	
	/**
	 * 批量平衡检查的差额范围
	 */
	public static Map<Long,Integer> getBalanceCheckPrecisionByModelSet(Set<Long> modelIdSet){
		Map<Long, Integer> modelPrecisionMap = new HashMap<>(16);
		// Models with no parameter row are absent from this map, so they never appear in the
		// result.
		Map<Long, String> paramMapByModelId = getParamMapByModelIdSet(modelIdSet, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
		for (Map.Entry<Long, String> entry : paramMapByModelId.entrySet()) {
			Long key = entry.getKey();
			String value = entry.getValue();
			if (StringUtils.isNotEmpty(value)) {
				Map paramMap = SerializationUtils.fromJsonString(value, Map.class);
				// The precision is stored as a string. A missing key becomes -1 and is dropped by
				// the check below. Example: "2" maps the model to 2, and "0" is kept as 0.
				Integer number = paramMap.get("balancecheckprecision") == null ?
						-1 : Integer.parseInt((String)paramMap.get("balancecheckprecision"));
				if (number >= 0) {
					modelPrecisionMap.put(key, number);
				}
			}
		}
		return modelPrecisionMap;
	}
	

	/**
	 * 根据单据类型取得不同的参数代码
	 * 
	 * @param formType
	 *                 单据类型（1：调整单 其他：调剂单)
	 * @param isExpenseBudget
	 * 				   是否费用预算
	 * @return 参数代码
	 * */
	private static String getCode(String formType,boolean isExpenseBudget) {
		String code = "";
		// Only "1" selects an adjust code; every other value, including null, selects a
		// redistribute code. isExpenseBudget then chooses between the EB and BGM variants.
		if("1".equals(formType)) {
			if(isExpenseBudget) {
				code = ParamTreeTypeEnum.EB_ADJUST.getCode();		       
			}
			else {
				code = ParamTreeTypeEnum.BGM_ADJUST.getCode();
			}
		}
		else {
			if(isExpenseBudget) {
				code = ParamTreeTypeEnum.EB_REDISTRIBUTE.getCode();
			}
			else {
				code = ParamTreeTypeEnum.BGM_REDISTRIBUTE.getCode();
			}
		}		
		return code;
	}

	/**
	 * 获取参数设置项
	 *
	 * @param modelId 模型Id
	 * @param code    表头Code
	 * @return 根据Code Map的返回值
	 */
	public static Map getParamMap(Long modelId, String code) {
		Map paramMap = null;
		String paramJson = "";
		String sql = "select ps.fparams from t_eb_param_setting ps, t_eb_param_tree pt "
				+ "where ps.fnodeid=pt.fid and ps.fmodelid = ? and pt.fcode = ?";
		try (DataSet ds = DB.queryDataSet("query params", BgBaseConstant.epm, sql, new Object[]{modelId, code})) {
			// If several rows match, the loop keeps the last row's fparams.
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				paramJson = row.getString("fparams");
			}
		}

		// A null or empty fparams leaves paramMap null, and callers treat that as "use the
		// default".
		if (StringUtils.isNotEmpty(paramJson)) {
			paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		}

		return paramMap;
	}

	/**
	 * 批量获取参数设置项
	 *
	 * @param modelIdSet 模型Id集合
	 * @param code    表头Code
	 * @return map <模型ID,关联配置项>
	 */
	public static Map<Long, String> getParamMapByModelIdSet(Set<Long> modelIdSet, String code) {
		Map<Long, String> paramMapByModelId = new HashMap<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select ps.fparams ,ps.fmodelid from t_eb_param_setting ps, t_eb_param_tree pt "
				+ "where ps.fnodeid=pt.fid and ", new Object[0]);
		// Builds the IN clause over all requested model ids, one parameter per id.
		sqlBuilder.appendIn("ps.fmodelid",  new ArrayList<>(modelIdSet));
		sqlBuilder.append("and pt.fcode = ?", new Object[]{code});

		try (DataSet ds = DB.queryDataSet("query params by modelid set", BgBaseConstant.epm, sqlBuilder)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				// Returns raw JSON strings keyed by model id; a later row for the same model
				// overwrites an earlier one.
				paramMapByModelId.put(row.getLong("fmodelid"),row.getString("fparams"));
			}
		}
		return paramMapByModelId;
	}


	/**
	 * 获取（点击保存）是否显示预算余额
	 * 
	 * @param modelId 模型Id
	 * @param formType  单据类型
	 * @param isExpenseBudget  是否费用预算
	 * @return 默认false
	 */
	public static boolean isShowBudgetBalance(Long modelId,String formType,boolean isExpenseBudget) {
		
		boolean budgetBalance = false;			
		Map paramMap = getParamMap(modelId,getCode(formType,isExpenseBudget));
		if(Objects.nonNull(paramMap)) {
			// A missing budget_balance key keeps the default false instead of failing the cast.
			Object budgetBalanceObj = paramMap.get("budget_balance");
			if(budgetBalanceObj != null) {
				budgetBalance = (boolean)budgetBalanceObj;
			}
		}	
		return budgetBalance;
	}
	
	/**
	 * 获取（点击保存）是否允许负数
	 * 
	 * @param modelId 模型Id
	 * @param formType  单据类型
	 * @param isExpenseBudget  是否费用预算
	 * @return 默认false
	 */
	public static boolean adjustAllowNegative(Long modelId, String formType, boolean isExpenseBudget) {
		
		boolean allowNegative = false;
		Map paramMap = getParamMap(modelId,getCode(formType, isExpenseBudget));
		if(Objects.nonNull(paramMap)) {
			// Same handling as budget_balance: a missing allow_negative key leaves the result
			// false.
			Object allowNegativeObj = paramMap.get("allow_negative");
			if(allowNegativeObj != null) {
				allowNegative = (boolean)allowNegativeObj;
			}
		}	
		return allowNegative;
	}

	/**
	 * 是否开启不勾稽报表确认
	 */
	public static boolean getUnWeaveReportConfirm(Long modelId) {

        // A null or empty id returns false without touching the cache.
        if (IDUtils.isEmptyLong(modelId)) {
            return false;
        }

        boolean isUnWeaveReportConfirm = false;

        // A cache hit is deserialized and returned without querying the database. Because the
        // stored value is JSON "true" or "false", it is never empty once set.
        String paramJsonCache = Cache.get().get(CACHE_REPORT_UN_WEAVE_REPORT_CONFIRM + modelId);
        if (StringUtils.isNotEmpty(paramJsonCache)) {

            isUnWeaveReportConfirm = SerializationUtils.fromJsonString(paramJsonCache, Boolean.class);

        } else {

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Without a model object the method returns false and caches nothing, so a later call
            // tries again.
            if (modelCacheHelper.getModelobj() == null) {
                return false;
            }
            Model modelObj = modelCacheHelper.getModelobj();

            // 如果是BG模型，则是16，否则是11
            boolean isBGModel = ApplicationTypeEnum.BG.getIndex().equals(modelObj.getReportType());

            int nodeId = isBGModel ? 16 : 11;

            // Queries the setting row directly by node id and model, not through the parameter
            // tree code that getParamMap uses.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fparams from t_eb_param_setting where ", new Object[0]);
            sqlBuilder.append("fnodeid = ?", new Object[]{nodeId});
            sqlBuilder.append(" and fmodelid = ?", new Object[]{modelId});
            try (DataSet ds = DB.queryDataSet("queryUnWeaveReportConfirm", BgBaseConstant.epm, sqlBuilder)){

                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    String paramJson = row.getString("fparams");
                    if(StringUtils.isNotEmpty(paramJson)) {
                        Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                        // Rows without an unweavereportconfirm key leave the current value
                        // unchanged; the last row that has the key wins.
                        if (paramMap.get("unweavereportconfirm") != null) {
                            isUnWeaveReportConfirm = (Boolean) paramMap.get("unweavereportconfirm");
                        }
                    }
                }
            }

            // The result is cached even when it is the default false, for example when no row
            // exists. Later calls skip the query until the entry is cleared.
            Cache.get().set(CACHE_REPORT_UN_WEAVE_REPORT_CONFIRM + modelId, SerializationUtils.toJsonString(isUnWeaveReportConfirm));

        }
		return isUnWeaveReportConfirm;
	}

	/**
	 * 缓存清除
	 * @param modelId 模型id
	 * */
	public static void clearUnWeaveReportConfirmByCache(Long modelId) {
		// Removes the cached flag so that the next getUnWeaveReportConfirm call re-reads the
		// database. Call it after the setting changes, or stale values persist.
		Cache.get().remove(CACHE_REPORT_UN_WEAVE_REPORT_CONFIRM + modelId);
	}
}
