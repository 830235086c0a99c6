/*
 * Declares the budget control operations: request, return, close, reopen, release and roll back
 * budget for a bill, given by entity number and bill id or as a loaded object. It also declares
 * balance queries for a bill or for member combinations of a model, optionally narrowed by types,
 * a business model or a query-rule flag, and per-organization flags. Several operations come as
 * overloads that add one argument to the same call.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public interface BgControlService {

    Object requestBudget(String entityNumber, String bizId, String operationKey);

    Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson);

    Object requestBudget(DynamicObject bizObj, String operationKey);

    /**
     * Takes an upstream id besides the bill and operation key.
     */
    Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId);

    Object specialBudget(DynamicObject bizObj, String operation);

    void returnBudget(String entityNumber, String bizId, String operationKey);

    String queryBalance(DynamicObject bizObj);

    String queryBalance(String entityNumber, String bizId);

    String queryMemBalance(Long modelId, List<Map<String, String>> members);

    String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId);

    String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule);

    String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types);

    String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId);

    String queryBalanceWithoutCentralized(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule);

    void clearCentralizedCache(Long modelId);

    void clearCentralizedCache(Long modelId, Long dimensionId);

    void closeBudget(String entityNumber, String bizId, String operationKey);

    void reopenBudget(String entityNumber, String bizId, String operation);

    boolean isControl(String entityNumber, Long orgUnitId);

    boolean isShowBalance(String entityNumber, Long orgUnitId);

    boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId);

    boolean isShowBeyondMessage(String entityNumber, Long orgUnitId);

    /**
     * Returns several flags for the entity and organization as one boolean array.
     */
    boolean[] getControlParam(String entityNumber, Long orgUnitId);

    /**
     * Checks many bills at once for one operation and answers in a single JSONObject.
     */
    JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey);

    String checkOperation(String entityNumber);

    void releaseBudget(String entityNumber, String bizId, String entryId);

    void budgetRollBack(String entityNumber, Set<String> bizIds);

    /**
     * Adds a request id to the rollback of the given bill ids.
     */
    void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId);

    void requestSuccess(String entityNumber, Set<String> bizIds);

    /**
     * Adds a request id to the success call for the given bill ids.
     */
    void requestSuccess(String entityNumber, Set<String> bizIds, String requestId);
}
