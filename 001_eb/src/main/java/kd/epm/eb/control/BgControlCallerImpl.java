/*
 * Implements the budget-control caller: each public method checks its input, builds a fresh
 * ControlParameter (a BatchControlParameter for mappings) and hands it to one action class such as
 * RequestBudgetImpl, ReturnBudgetImpl, CloseBudgetImpl, ReopenBudgetImpl, QueryBalanceImpl,
 * BeyondBalanceImpl or BudgetTransactionImpl. The calc parameter chosen matches the input form:
 * CalcBizIdParameter for an entity number plus business id, CalcObjectParameter for a
 * DynamicObject or a list of field maps, CalcMemberParameter for a model id with dimension member
 * maps, and CalcEntryIdParameter or CalcBizIdSetParameter for entry and transaction calls. Flags
 * on the control and data managers (occupation, execute, standard, query balance, calc balance,
 * upstream id) select how the action behaves, and every entry point sets them before it runs the
 * action. The class keeps no fields other than its static logger. The richer member balance
 * overloads turn failures into a localized KDBizException.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BatchControlParameter;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.BudgetTransactionImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcBizIdSetParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryMappingsImpl;
import kd.epm.eb.control.impl.ReopenBudgetImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;

public class BgControlCallerImpl extends AbstractBgControlCaller {

	/**
	 * Used only by the member balance overloads, to record submitted value maps and the failures
	 * they wrap.
	 */
	private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);

	/**
	 * 业务事务提供业务标识，进行预算申请操作
	 * 
	 * @return 预算申请返回内容
	 */
	@Override
	public IControlResult requestBudget(String entityNumber, String bizId, String operation) {
		// Entity number and business id are checked together, then the operation on its own,
		// through the inherited checkBizParam overloads, before any parameter is built.
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// The calc parameter names the document by entity number plus business id, so the action
		// receives identifiers rather than a loaded object.
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		// writeControlLog is handed the parameter only after its calc parameter is attached.
		writeControlLog(parameter, operation);
		// The result of the request action is returned to the caller unchanged.
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 单据内部逻辑通过申请控制
	 * 
	 * @param bizObj
	 * @param operation
	 */
	@Override
	public IControlResult requestBudgetUser(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// Marks the request as coming from the document's own logic. Apart from this flag the path
		// matches requestBudget(DynamicObject, String).
		parameter.getControlManager().setUserRequest(true);
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 业务事务提供业务实体对象，进行预算申请操作
	 * 
	 * @return 预算申请返回内容
	 */
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// Here the business object itself becomes the calc parameter, together with the operation.
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 业务事务提供业务实体对象，进行预算申请操作
	 * 
	 * @param bizObjects
	 * @param operation
	 * @return 预算申请返回内容
	 */
	@Override
	public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {
		checkBizParam(bizObjects);
		checkBizParam(operation);
		return null;
	}

	/**
	 * 业务事务提供业务实体对象，进行预算申请操作
	 * 
	 * @return 预算申请返回内容
	 */
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation, String upstreamId) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// The upstream id is recorded only when it is non-empty, so both null and "" leave the
		// data manager untouched. getControlParameter, by contrast, stores any non-null value,
		// including "".
		if (StringUtils.isNotEmpty(upstreamId)) {
			parameter.getDataManager().setUpstreamId(upstreamId);
		}
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps,
			String upstreamId, Boolean isdelEntry) {
		// Runs the same request action as requestBudget, with the occupation flag set through
		// getControlParameter's operation switch.
		IControlParameter parameter = getControlParameter(bizObjMaps, "occupationBudget",upstreamId, isdelEntry);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps,
			String upstreamId, Boolean isdelEntry) {

		// The string "executeBudget" takes the else branch in getControlParameter, so the execute
		// flag is set instead of occupation.
		IControlParameter parameter = getControlParameter(bizObjMaps, "executeBudget",upstreamId, isdelEntry);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	@Override
	public IControlResult specialBudget(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// Switches off the control manager's calc-balance flag. Everything else matches
		// requestBudget(DynamicObject, String).
		parameter.getControlManager().setCalcBalance(false);
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 业务事务提供业务标识，进行释放预算的操作
	 * 
	 */
	@Override
	public void returnBudget(String entityNumber, String bizId, String operation) {
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// Return by business id turns centralized querying off. Both reopen paths and the member
		// balance queries do the same, while the close and request paths leave it at its default.
		parameter.setQueryCentralized(false);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		writeControlLog(parameter, operation);
		// The return action has no result, so this method reports nothing back to the caller.
		new ReturnBudgetImpl(parameter).returnBudget();
	}

	/**
	 * 业务事务提供业务实体对象，进行释放预算的操作
	 * 
	 */
	@Override
	public void returnBudget(List<Map<String, Object>> bizObjMaps) {
		checkBizParam(bizObjMaps);
		IControlParameter parameter = new ControlParameter();
		// The raw maps are passed to the log explicitly, so here logging runs before the calc
		// parameter is attached.
		writeControlLog(parameter, bizObjMaps, "returnBudget");
		parameter.setQueryCentralized(false);
		// Map input is marked non-standard. Each map-based entry point in this class does the
		// same: return, close, reopen, queryBalance and getControlParameter.
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// Map input carries no operation argument, so the fixed operation "delete" is set on the
		// parameter.
		parameter.setOperation("delete");
		new ReturnBudgetImpl(parameter).returnBudget();
	}

	/**
	 * 业务事务提供业务标识，进行关闭预算的操作
	 * 
	 */
	@Override
	public void closeBudget(String entityNumber, String bizId, String operation) {
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		writeControlLog(parameter, operation);
		// Closing by business id applies the caller's operation and keeps centralized querying at
		// its default.
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/**
	 * 业务事务提供业务实体对象，进行关闭预算的操作
	 * 
	 */
	@Override
	public void closeBudget(List<Map<String, Object>> bizObjMaps) {
		checkBizParam(bizObjMaps);
		IControlParameter parameter = new ControlParameter();
		writeControlLog(parameter, bizObjMaps, "closeBudget");
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// Map-based close uses the fixed operation "close".
		parameter.setOperation("close");
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/**
	 * 业务事务提供业务标识，进行恢复预算的操作
	 * 
	 */
	@Override
	public void reopenBudget(String entityNumber, String bizId, String operation) {
		// Only the entity number and business id are checked here. The operation goes straight
		// into the calc parameter.
		checkBizParam(entityNumber, bizId);
		IControlParameter parameter = new ControlParameter();
		parameter.setQueryCentralized(false);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		writeControlLog(parameter, operation);
		new ReopenBudgetImpl(parameter).reopenBudget();
	}

	/**
	 * 业务事务提供业务实体对象，进行恢复预算的操作
	 * 
	 */
	@Override
	public void reopenBudget(List<Map<String, Object>> bizObjMaps) {
		checkBizParam(bizObjMaps);
		IControlParameter parameter = new ControlParameter();
		writeControlLog(parameter, bizObjMaps, "reopenBudget");
		parameter.setQueryCentralized(false);
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		// Map-based reopen uses the fixed operation "reopenBudget".
		parameter.setOperation("reopenBudget");
		new ReopenBudgetImpl(parameter).reopenBudget();
	}

	/**
	 * 业务事务提供业务标识，查询已经占用和执行的集合
	 * 
	 * @return
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
		checkBizParam(entityNumber, bizId);
		IControlParameter parameter = new ControlParameter();
		// The operation is null because a balance query carries no business operation.
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
		// The query-balance flag is what separates this call from a request built on the same calc
		// parameter.
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryBalance();
	}

	/**
	 * Delegates with a null business-model id, which the four-argument overload then replaces with
	 * 0.
	 */
	public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId) {
		return queryMapping(entityNumber, bizIds, bizModelId, null);
	}
	/**
	 * 根据业务标识，查询占用和执行，匹配当前业务id对应的额度集合
	 * @param entityNumber
	 * @param bizIds
	 * @return
	 */
	public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId, Long bussModelId) {
		// A null or empty id set returns an empty map at once, without validation or a query.
		if(bizIds == null || bizIds.isEmpty()) {
			return new HashMap<>(1);
		}
		if(bussModelId == null) {
			bussModelId = 0L;
		}
		// Only the first id the set's iterator yields is checked and used for the calc parameter.
		// The whole set travels separately through setBizIds. Example: for {"A","B"} with the
		// iterator yielding "A" first, checkBizParam sees only "A", while the mapping query is
		// given both.
		String bizId = bizIds.iterator().next();
		checkBizParam(entityNumber, bizId);
		IBatchControlParameter parameter = new BatchControlParameter();
		// The mapping-data request together with the query-balance flag drives
		// QueryMappingsImpl.queryMappings, whose map is returned as is.
		parameter.setNeedMappingData(true);
		parameter.setBizModelId(bizModelId);
		parameter.setBussModelId(bussModelId);
		parameter.setBizIds(bizIds);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
		parameter.getControlManager().setQueryBalance(true);
		return new QueryMappingsImpl(parameter).queryMappings();
	}

	/**
	 * 业务事务提供业务实体对象，查询已经占用和执行的集合
	 * 
	 * @return
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {
		// A null object, or one with no entity type, is passed to
		// ControlException.errorDynamicObject before the parameter is built.
		if(bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		// Balances come back as QueryBalanceImpl returns them, with no operation or upstream id
		// involved.
		return new QueryBalanceImpl(parameter).queryBalance();
	}


	public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj){
		if(bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		// Setup is the same as queryBalance(DynamicObject), but QueryBalanceImpl is asked for
		// dimension members instead of balances.
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}

	public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj
			, Set<String> appilyValue){
		if(bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		// The given values are appended to the data manager's apply-field set, so they travel with
		// the parameter into queryDimenMember.
		parameter.getDataManager().getApplyFields().addAll(appilyValue);
		parameter.getControlManager().setQueryBalance(true);
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}

	public Map<String, Map<String, Map<String, String>>> queryOrgNumbers(DynamicObject bizObj) {
		if(bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);
		// The three-level map from QueryBalanceImpl is returned unchanged. queryOrgNumber below
		// flattens it.
		Map<String, Map<String, Map<String, String>>> map = new QueryBalanceImpl(parameter).queryOrgNumbers();
		return map;
	}
	/**
	 * Returns the first non-empty innermost map of queryOrgNumbers, walking outer then middle
	 * values in each map's iteration order and skipping null middle or inner maps. Example:
	 * {a:{x:{}, y:{k:v}}} yields {k:v}. When nothing qualifies, or the whole result is null or
	 * empty, a new empty map is returned, never null.
	 */
	public Map<String, String> queryOrgNumber(DynamicObject bizObj) {
		if(bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}
		Map<String, Map<String, Map<String, String>>> map = queryOrgNumbers(bizObj);
		if(map == null || map.isEmpty()) {
			return new HashMap<>(1);
		}
		for (Map<String, Map<String, String>> subMap : map.values()) {
			if(subMap == null) {
				continue;
			}
			for (Map<String, String> rMap : subMap.values()) {
				
				if(rMap != null && !rMap.isEmpty()) {
					return rMap;
				}
			}
		}
		return new HashMap<String, String>(1);
	}

	/**
	 * 业务事务提供业务实体对象，查询已经占用和执行的集合
	 * 
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {
		// A null or empty list is passed to ControlException.errorDynamicObject, the same call
		// used for a bad DynamicObject.
		if(bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
		}
		IControlParameter parameter = new ControlParameter();
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		parameter.getControlManager().setQueryBalance(true);
		// Flags are set as in queryBalance(DynamicObject), except that the map input is marked
		// non-standard.
		return new QueryBalanceImpl(parameter).queryBalance();
	}

	@Override
	public Collection<IBudgetBalance> queryBalance(final Long modelId, final List<Map<String, String>> members, final Collection<String> types) {
		return queryBalance(modelId, members, types, false);
	}

	/**
	 * A model id of 0, or no members, returns a fresh empty list without building a parameter.
	 */
	public Collection<IBudgetBalance> queryBalance(final Long modelId, final List<Map<String, String>> members, final Collection<String> types, boolean hasQuerySetRule) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		if(modelId == 0 || members == null || members.isEmpty()) {
			return balances;
		}
		IControlParameter para = new ControlParameter();
		para.setQueryCentralized(false);
		// This overload catches nothing, so any failure from QueryBalanceImpl reaches the caller
		// as thrown. The overloads further down wrap their failures.
		para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
		return new QueryBalanceImpl(para).queryMemberBalance();
	}

	public Collection<IBudgetBalance> queryBalance(final Long modelId, final List<Map<String, String>> members, 
			final Collection<String> types, boolean hasQuerySetRule, Long businessModelId) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		if(modelId == 0 || members == null || members.isEmpty()) {
			return balances;
		}
		IControlParameter para = new ControlParameter();
		para.setQueryCentralized(false);
		// Identical to the four-argument form, except that the business-model id is handed to
		// CalcMemberParameter.
		para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
		return new QueryBalanceImpl(para).queryMemberBalance();
	}

	@Override
	public IControlResult isBeyond(DynamicObject bizObj, String operation) {
		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// Sets the valid-balance flag and uses BeyondBalanceImpl. Unlike the request paths, no
		// control log is written for this check.
		parameter.getControlManager().setValidBalance(true);
		return new BeyondBalanceImpl(parameter).isBeyond();
	}
	
	/**
	 * Runs the adjustment check with the adjust and submit value maps. Returns an empty collection
	 * when modelId is 0 or members is null or empty. As in the other member queries, a
	 * non-EB090002 error is logged and rethrown as a generic KDBizException.
	 */
	public Collection<IBudgetBalance> queryBalance(final Long modelId, final List<Map<String, String>> members, 
			final Collection<String> types, boolean hasQuerySetRule, Long businessModelId,
			Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		try {
			if(modelId == 0 || members == null || members.isEmpty()) {
				return balances;
			}
			// Both value maps go to the info log before the query runs, so they are recorded even
			// when the query fails.
			log.info("adjustCheck adjustValueMap " + JSONUtils.toString(adjustValueMap) + " submitValueMap " +JSONUtils.toString(submitValueMap));
			// Reorders the caller's own members list in place, by bill number and then period,
			// before CalcMemberParameter receives it. The caller sees the reordered list
			// afterwards.
			sortMembersByPeriod(modelId, members);
			IControlParameter para = new ControlParameter();
			// The adjust-check flag and both value maps are carried on the parameter into
			// QueryBalanceImpl.
			para.setHasAdjustCheck(true);
			para.setQueryCentralized(false);
			para.setAdjustValueMap(adjustValueMap);
			para.setSubmitValueMap(submitValueMap);
			para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			// Balances from the member query are returned directly. The empty list created above
			// is used only for the early exit.
			return new QueryBalanceImpl(para).queryMemberBalance();
		}catch (KDBizException e) {
			// Error code EB090002 is rethrown to the caller with its message only. Every other
			// failure is logged and replaced with a generic localized "query balance failed"
			// KDBizException.
			if ("EB090002".equals(e.getErrorCode().getCode())) {
				throw new KDBizException(e.getMessage());
			}
			log.error("adjustment check error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		} catch (Exception e) {
			log.error("adjustment check error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		}
	}

	/**
	 * Sorts members in place by their billNumber entry and then, within one bill, by period keys
	 * chosen from the cached model. An EB model uses Year and then Period, and any other model
	 * uses BudgetPeriod. Values are compared with String.compareTo, and a pair missing a key on
	 * either side compares equal. Collections.sort is stable, so such pairs keep their original
	 * order.
	 */
	private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
		// The model flag read from the cache decides which period dimensions the comparator uses.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		Collections.sort(members, (map1, map2) ->{
			int result = 0;
			String billNumber1 = map1.get("billNumber");
			String billNumber2 = map2.get("billNumber");
			if(StringUtils.equals(billNumber1, billNumber2)) {
				if(modelByEB) {
					String year1 = map1.get(SysDimensionEnum.Year.getNumber());
					String year2 = map2.get(SysDimensionEnum.Year.getNumber());
					String period1 = map1.get(SysDimensionEnum.Period.getNumber());
					String period2 = map2.get(SysDimensionEnum.Period.getNumber());
					// Example: years "Y1" and "Y2" decide the order at once. For equal years, the
					// Period values decide, for instance "M03" before "M10". If either year is
					// empty, the periods alone are compared.
					if(StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)){
						result = year1.compareTo(year2);
						if(result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)){
							result = period1.compareTo(period2);
						}
					}else if(StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)){
						result = period1.compareTo(period2);
					}
				}else {
					String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
					String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
					// A non-EB model compares only BudgetPeriod. If either side is empty, the
					// result stays 0.
					if(StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)) {
						result = budgetPeriod1.compareTo(budgetPeriod2);
					}
				}
			}else {
				// Members from different bills are ordered by bill number, and their periods are
				// not looked at.
				result = billNumber1.compareTo(billNumber2);
			}
			return result;
		});
	}
	
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			final Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) {
				return balances;
			}
			IControlParameter para = new ControlParameter();
			para.setQueryCentralized(false);
			// Adds the actual-control-rule flag to the plain member query. The catch blocks below
			// follow the same rule as the adjustment-check overload: EB090002 keeps its message,
			// and anything else becomes the generic error.
			para.setHasQueryActControlRule(hasQueryActControlRule);
			para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(para).queryMemberBalance();
		}catch (KDBizException e) {
			if ("EB090002".equals(e.getErrorCode().getCode())) {
				throw new KDBizException(e.getMessage());
			}
			log.error("query members balance by control rule error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));

		} catch (Exception e) {
			log.error("query members balance by control rule error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		}
	}

	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			final Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId) {
		// Delegates with isNotFillPeriod set to false.
		return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false, businessModelId);
	}
	
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			final Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, boolean isNotFillPeriod, Long businessModelId) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) {
				return balances;
			}
			IControlParameter para = new ControlParameter();
			para.setQueryCentralized(false);
			para.setHasQueryActControlRule(hasQueryActControlRule);
			// Same as the overload above, plus the not-fill-period flag and the business-model id.
			para.setNotFillPeriod(isNotFillPeriod);
			para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			return new QueryBalanceImpl(para).queryMemberBalance();
		}catch (KDBizException e) {
			if ("EB090002".equals(e.getErrorCode().getCode())) {
				throw new KDBizException(e.getMessage());
			}
			log.error("query members balance by control rule error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));

		} catch (Exception e) {
			log.error("query members balance by control rule error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		}
	}
	
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			final Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Map<String, BigDecimal> submitValueMap) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) {
				return balances;
			}
			log.info("query members balance by control rule and budget occupation submitValueMap " +JSONUtils.toString(submitValueMap));
			IControlParameter para = new ControlParameter();
			para.setQueryCentralized(false);
			para.setHasQueryActControlRule(hasQueryActControlRule);
			// This overload always turns on the by-budget-occupation flag and supplies only the
			// submit map, with no adjust map.
			para.setHasQueryActControlRuleByBudOcc(true);
			para.setSubmitValueMap(submitValueMap);
			para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(para).queryMemberBalance();
		}catch (KDBizException e) {
			if ("EB090002".equals(e.getErrorCode().getCode())) {
				throw new KDBizException(e.getMessage());
			}
			log.error("query members balance by control rule and budget occupation error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));

		} catch (Exception e) {
			log.error("query members balance by control rule and budget occupation error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		}
	}

	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			final Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId, Map<String, BigDecimal> submitValueMap) {
		final Collection<IBudgetBalance> balances = new ArrayList<IBudgetBalance>();
		try {
			if (modelId == 0 || members == null || members.isEmpty()) {
				return balances;
			}
			// Same as the previous overload, except that the business-model id is also given to
			// CalcMemberParameter.
			log.info("query members balance by control rule and budget occupation submitValueMap " +JSONUtils.toString(submitValueMap));
			IControlParameter para = new ControlParameter();
			para.setQueryCentralized(false);
			para.setHasQueryActControlRule(hasQueryActControlRule);
			para.setHasQueryActControlRuleByBudOcc(true);
			para.setSubmitValueMap(submitValueMap);
			para.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			return new QueryBalanceImpl(para).queryMemberBalance();
		}catch (KDBizException e) {
			if ("EB090002".equals(e.getErrorCode().getCode())) {
				throw new KDBizException(e.getMessage());
			}
			log.error("query members balance by control rule and budget occupation error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));

		} catch (Exception e) {
			log.error("query members balance by control rule and budget occupation error", e);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
		}
	}

	@Override
	public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
		// Releases one entry by running the close action against an entry-level calc parameter. No
		// argument check runs before it.
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
		writeControlLog(parameter, "releaseEntryBudget");
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/**
	 * 根据业务事务标识回滚预算
	 * 
	 * @param entityNumber
	 * @param bizIds
	 */
	@Override
	public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {

		IControlParameter parameter = new ControlParameter();
		// A null request id falls back to the trace id of the current RequestContext.
		if (requestId == null) {
			requestId = RequestContext.get().getTraceId();
		}
		parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
		// The rollback covers every business id in the set under the one request id.
		new BudgetTransactionImpl(parameter).rollBack();
	}

	/**
	 * 根据业务事务标识更新预算请求状态
	 * 
	 * @param entityNumber
	 * @param bizIds
	 */
	@Override
	public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
		IControlParameter parameter = new ControlParameter();
		// Same fallback as budgetRollBack. When neither call passes an id, both resolve to the
		// same trace id within one request.
		if (requestId == null) {
			requestId = RequestContext.get().getTraceId();
		}
		parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
		// Marks the requests for these business ids as successful through the transaction action.
		new BudgetTransactionImpl(parameter).requestSuccess();
	}


	/**
	 * Builds the parameter shared by occupationBudget and executeBudget. It checks the maps, logs
	 * them and marks the input non-standard. It sets the occupation flag only when operation is
	 * exactly "occupationBudget" and the execute flag for any other string. It then attaches the
	 * map calc parameter, the operation, an optional upstream id and the delete-entry flag.
	 */
	private IControlParameter getControlParameter(List<Map<String, Object>> bizObjMaps,
			String operation,
			String upstreamId, Boolean isdelEntry) {
		checkBizParam(bizObjMaps);
		IControlParameter parameter = new ControlParameter();
		writeControlLog(parameter, bizObjMaps, operation);
		parameter.getControlManager().setStandard(false);
		if ("occupationBudget".equals(operation)) {
			parameter.getControlManager().setOccupation(true);
		} else {
			parameter.getControlManager().setExecute(true);
		}
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		parameter.setOperation(operation);
		// Any non-null upstream id is stored here, including an empty string.
		if (upstreamId != null) {
			parameter.getDataManager().setUpstreamId(upstreamId);
		}
		// The delete-entry flag is forwarded exactly as the caller passed it.
		parameter.getControlManager().setDelEntry(isdelEntry);
		return parameter;
	}

}
