package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public interface BgControlService {

    default Object requestBudget(String entityNumber, String bizId, String operationKey) {
        // GAP: body to write
        return null;
    }

    default Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson) {
        // GAP: body to write
        return null;
    }

    default Object requestBudget(DynamicObject bizObj, String operationKey) {
        // GAP: body to write
        return null;
    }

    default Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId) {
        // GAP: body to write
        return null;
    }

    default Object specialBudget(DynamicObject bizObj, String operation) {
        // GAP: body to write
        return null;
    }

    default void returnBudget(String entityNumber, String bizId, String operationKey) {
        // GAP: body to write
    }

    default String queryBalance(DynamicObject bizObj) {
        // GAP: body to write
        return null;
    }

    default String queryBalance(String entityNumber, String bizId) {
        // GAP: body to write
        return null;
    }

    default String queryMemBalance(Long modelId, List<Map<String, String>> members) {
        // GAP: body to write
        return null;
    }

    default String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId) {
        // GAP: body to write
        return null;
    }

    default String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule) {
        // GAP: body to write
        return null;
    }

    default String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        // GAP: body to write
        return null;
    }

    default String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId) {
        // GAP: body to write
        return null;
    }

    default String queryBalanceWithoutCentralized(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule) {
        // GAP: body to write
        return null;
    }

    default void clearCentralizedCache(Long modelId) {
        // GAP: body to write
    }

    default void clearCentralizedCache(Long modelId, Long dimensionId) {
        // GAP: body to write
    }

    default void closeBudget(String entityNumber, String bizId, String operationKey) {
        // GAP: body to write
    }

    default void reopenBudget(String entityNumber, String bizId, String operation) {
        // GAP: body to write
    }

    default boolean isControl(String entityNumber, Long orgUnitId) {
        // GAP: body to write
        return false;
    }

    default boolean isShowBalance(String entityNumber, Long orgUnitId) {
        // GAP: body to write
        return false;
    }

    default boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId) {
        // GAP: body to write
        return false;
    }

    default boolean isShowBeyondMessage(String entityNumber, Long orgUnitId) {
        // GAP: body to write
        return false;
    }

    default boolean[] getControlParam(String entityNumber, Long orgUnitId) {
        // GAP: body to write
        return null;
    }

    default JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey) {
        // GAP: body to write
        return null;
    }

    default String checkOperation(String entityNumber) {
        // GAP: body to write
        return null;
    }

    default void releaseBudget(String entityNumber, String bizId, String entryId) {
        // GAP: body to write
    }

    default void budgetRollBack(String entityNumber, Set<String> bizIds) {
        // GAP: body to write
    }

    default void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {
        // GAP: body to write
    }

    default void requestSuccess(String entityNumber, Set<String> bizIds) {
        // GAP: body to write
    }

    default void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
        // GAP: body to write
    }
}
