/*
 * Provides budget control operations for business documents. These cover requesting, returning,
 * releasing, closing, reopening, rolling back and confirming budget, along with balance queries
 * and control-parameter checks. Each call is handed to a new BgControlCallerImpl or
 * QueryBalanceImpl. Balance results become JSON strings: each IBudgetBalance is turned into a map
 * with toMap and the list is serialized with JSONUtils, with IOException rethrown as
 * KDBizException. The member-balance entry points first load every dimension of the model and its
 * member numbers, fill default system-dimension members into each caller map and reject unknown
 * members. They then pass the maps, with the monthly setting type, to the matching queryBalance
 * method. The class has no fields, so calls share no state here beyond what the delegates keep.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.utils.BgControlUtils;

public class BgControlServiceImpl implements BgControlService {


    @Override
    public Object requestBudget(String entityNumber, String bizId, String operationKey) {

        // A new caller is built for each request, and its IControlResult is returned as a plain
        // Object with no conversion.
        IBgControlCaller call = new BgControlCallerImpl();
        return call.requestBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson) {
        IBgControlCaller call = new BgControlCallerImpl();
        IControlResult iControlResult = call.requestBudget(entityNumber, bizId, operationKey);
        // Only the result's number and alias are kept, so the JSON looks like
        // {"number":...,"alias":...}; causes and other parts of the IControlResult are dropped.
        Map<String, Object> map = new HashMap<>();
        map.put("number", iControlResult.getResult().getNumber());
        map.put("alias", iControlResult.getResult().getAlias());
        String json = null;
        // Serialization failure surfaces as a KDBizException carrying the IOException message, so
        // callers handle a business exception instead of a checked one.
        try {
            json = JSONUtils.toString(map);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return json;

    }

    @Override
    public Object requestBudget(DynamicObject bizObj, String operationKey) {
        IBgControlCaller call = new BgControlCallerImpl();
        // Works on an already loaded document object instead of an entity number and id.
        return call.requestBudget(bizObj, operationKey);
    }

    @Override
    public Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId) {
        IBgControlCaller call = new BgControlCallerImpl();
        // The upstreamId is passed through as a third argument to the caller's requestBudget, so
        // it never reaches the two-argument path.
        return call.requestBudget(bizObj, operationKey,upstreamId);
    }

    @Override
    public Object specialBudget(DynamicObject bizObj, String operation) {
        IBgControlCaller call = new BgControlCallerImpl();
        // Hands the document and operation to the caller's specialBudget and returns whatever it
        // yields, unconverted.
        return call.specialBudget(bizObj, operation);
    }

    @Override
    public void returnBudget(String entityNumber, String bizId, String operationKey) {
        IBgControlCaller call = new BgControlCallerImpl();
        // Returns nothing; any failure comes from the caller as an exception.
        call.returnBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public String queryBalance(DynamicObject bizObj) {
        // A missing object or entity type gives null, not an empty JSON array, so callers must
        // check for null before parsing.
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            return null;
        } else {
            IBgControlCaller caller = new BgControlCallerImpl();
            Collection<IBudgetBalance> balances = caller.queryBalance(bizObj);
            String jsonStr = null;
            try {
                // The list is presized to the balance count; an empty balance collection
                // serializes to an empty JSON array rather than null.
                Collection<Map<String, Object>> tmpColls = new ArrayList<>(balances.size());
                for (IBudgetBalance balance : balances) {
                    tmpColls.add(balance.toMap());
                }
                jsonStr = JSONUtils.toString(tmpColls);

            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return jsonStr;
        }
    }

    @Override
    public String queryBalance(String entityNumber, String bizId) {

        // Either key being null or empty yields null; otherwise the balances are looked up by
        // entity number and document id and serialized the same way as the object-based overload.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            return null;
        } else {
            IBgControlCaller caller = new BgControlCallerImpl();
            Collection<IBudgetBalance> balances = caller.queryBalance(entityNumber, bizId);
            String jsonStr = null;
            try {
                Collection<Map<String, Object>> tmpColls = new ArrayList<>(balances.size());
                for (IBudgetBalance balance : balances) {
                    tmpColls.add(balance.toMap());
                }
                jsonStr = JSONUtils.toString(tmpColls);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return jsonStr;
        }
    }

    @Override
    public String queryMemBalance(Long modelId, List<Map<String, String>> members) {
        // Collects the setting type numbers for the query; only the monthly type is ever added
        // below.
        Collection<String> types = new ArrayList<>();
        // The model is read here only to decide, through isEBByModel, whether InternalCompany and
        // Scenario get forced values.
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        // Loads every dimension of the model ordered by dseq; the order fixes only the list order,
        // since the member map built next is a HashMap.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });

        for (Dimension dimension : dimensionByModel) {
            // Each dimension's members are read from the entity named by its member model, one
            // query per dimension, keeping only member numbers.
            DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(), "id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimensions) {
                list.add(dynamicObject.getString("number"));
            }
            // Keyed by dimension number, because the caller maps use dimension numbers as keys and
            // are looked up directly with these keys.
            allDimensionMem.put(dimension.getNumber(), list);
        }

        // The caller's maps are changed in place, so the defaults added here stay visible to the
        // caller after the method returns.
        for (Map<String, String> map : members) {
            // AuditTrail is set to EntityInput only when the key is absent; an explicit value,
            // even an unknown one, is kept and then validated below.
            if (!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            // When isEBByModel is true, InternalCompany and Scenario are overwritten whatever the
            // caller passed, with ICNone and NoScenario.
            if (model.isEBByModel()) {
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
            // A dimension absent from the map, or mapped to null, is skipped; a present value must
            // equal one of that dimension's member numbers. For example, members [A, B] and a
            // value C throw an error naming the dimension and C, and map keys that match no
            // dimension are never checked.
            for (Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()) {
                String value = map.get(mapEntry.getKey());
                if (value != null) {
                    if (!mapEntry.getValue().contains(value)) {
                        // The localized message is formatted with the dimension number and the
                        // rejected value as its two arguments.
                        throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2", "BgControlServiceImpl_0", "epm-eb-mservice",
                                new Object[]{mapEntry.getKey(), value}));
                    }
                }
            }

        }
        // Queries run on the monthly setting type only.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());

        // The validated and defaulted maps go to the three-argument queryBalance, which returns
        // null for a zero model id or an empty member list.
        return queryBalance(modelId, members, types);
    }

    @Override
    public String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId) {
        // Prepares and validates the member maps exactly as queryMemBalance(Long, List) does; the
        // only difference is that the business model id is forwarded at the end.
        Collection<String> types = new ArrayList<>();
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });

        for (Dimension dimension : dimensionByModel) {
            DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(), "id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimensions) {
                list.add(dynamicObject.getString("number"));
            }
            allDimensionMem.put(dimension.getNumber(), list);
        }

        for (Map<String, String> map : members) {
            if (!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            if (model.isEBByModel()) {
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
            for (Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()) {
                String value = map.get(mapEntry.getKey());
                if (value != null) {
                    if (!mapEntry.getValue().contains(value)) {
                        throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2", "BgControlServiceImpl_0", "epm-eb-mservice",
                                new Object[]{mapEntry.getKey(), value}));
                    }
                }
            }

        }
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());

        // The business model id ends up in the CalcMemberParameter built by the four-argument
        // queryBalance.
        return queryBalance(modelId, members, types, bussinessModelId);
    }

    @Override
    public String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule) {
        // Uses the same preparation and validation steps, but ends by querying with centralized
        // lookup turned off and the given query-rule flag.
        Collection<String> types = new ArrayList<>();
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });

        for (Dimension dimension : dimensionByModel) {
            DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(), "id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimensions) {
                list.add(dynamicObject.getString("number"));
            }
            allDimensionMem.put(dimension.getNumber(), list);
        }

        for (Map<String, String> map : members) {
            if (!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            if (model.isEBByModel()) {
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
            for (Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()) {
                String value = map.get(mapEntry.getKey());
                if (value != null) {
                    if (!mapEntry.getValue().contains(value)) {
                        throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2", "BgControlServiceImpl_0", "epm-eb-mservice",
                                new Object[]{mapEntry.getKey(), value}));
                    }
                }
            }

        }
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());

        // The hasSetQueryRule value is passed unchanged into CalcMemberParameter.
        return queryBalanceWithoutCentralized(modelId, members, types, hasSetQueryRule);
    }


    @Override
    public String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        // A model id of 0 or an empty or null member list returns null before any query is made.
        if (modelId == 0L || members == null || members.isEmpty()) {
            return null;
        } else {
            // QueryBalanceImpl reads everything from this parameter object, so the calc parameter
            // must be set before the query object is built.
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types));
            Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
            String jsonStr = null;
            try {
                Collection<Map<String, Object>> tmpColls = new ArrayList<>(balances.size());
                for (IBudgetBalance balance : balances) {
                    tmpColls.add(balance.toMap());
                }
                // Each balance's toMap result becomes one JSON object in the returned array, in
                // the order the query returned them.
                jsonStr = JSONUtils.toString(tmpColls);

            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return jsonStr;
        }
    }

    @Override
    public String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId) {
        // Same guards as the three-argument overload: a zero model id or no members return null.
        if (modelId == 0L || members == null || members.isEmpty()) {
            return null;
        } else {
            IControlParameter parameter = new ControlParameter();
            // The business model id is the only extra input compared with the three-argument
            // overload.
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, bussinessModelId));
            Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
            String jsonStr = null;
            try {
                Collection<Map<String, Object>> tmpColls = new ArrayList<>(balances.size());
                for (IBudgetBalance balance : balances) {
                    tmpColls.add(balance.toMap());
                }
                jsonStr = JSONUtils.toString(tmpColls);

            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return jsonStr;
        }
    }

    @Override
    public String queryBalanceWithoutCentralized(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule) {
        // Same guards: a zero model id or an empty member list give null.
        if (modelId == 0L || members == null || members.isEmpty()) {
            return null;
        } else {
            IControlParameter parameter = new ControlParameter();
            // Centralized querying is switched off before the calc parameter is set, unlike the
            // other queryBalance overloads, which leave the parameter's setting untouched.
            parameter.setQueryCentralized(false);
            // The query-rule flag travels inside CalcMemberParameter instead of on the control
            // parameter itself.
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasSetQueryRule));
            Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
            String jsonStr = null;
            try {
                Collection<Map<String, Object>> tmpColls = new ArrayList<>(balances.size());
                for (IBudgetBalance balance : balances) {
                    tmpColls.add(balance.toMap());
                }
                jsonStr = JSONUtils.toString(tmpColls);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            return jsonStr;
        }
    }

    @Override
    public void clearCentralizedCache(Long modelId) {
    }

    @Override
    public void clearCentralizedCache(Long modelId, Long dimensionId) {
    }

    @Override
    public void closeBudget(String entityNumber, String bizId, String operationKey) {
        // Does nothing when any of the three strings is null or empty, so a close with no
        // operation key never reaches the caller.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId) || StringUtils.isEmpty(operationKey)) {
            return;
        } else {
            IBgControlCaller caller = new BgControlCallerImpl();
            caller.closeBudget(entityNumber, bizId, operationKey);
        }
    }

    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation) {

        // Only the entity number and id are checked; unlike closeBudget, an empty or null
        // operation is still passed to the caller.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            return;
        } else {
            IBgControlCaller caller = new BgControlCallerImpl();
            caller.reopenBudget(entityNumber, bizId, operation);
        }
    }


    @Override
    public boolean isControl(String entityNumber, Long orgUnitId) {
        // Each of these four checks loads the full flag array through getControlParam and reads
        // one flag from it, so its input checks apply to all of them.
        return BgContParamUtils.isControl(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowBalance(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowBalance(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowCheckMemPermission(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowBeyondMessage(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowBeyondMessage(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean[] getControlParam(String entityNumber, Long orgUnitId) {

        // Invalid input throws instead of returning a default flag array; an orgUnitId of null and
        // one of 0 are both rejected.
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException("entityNumber is null.");
        }
        if (orgUnitId == null || orgUnitId == 0L) {
            throw new KDBizException("orgUnitId is null.");
        }

        // The flag array comes from BgContParamUtils for this entity and organization unit; the
        // positions of its flags are read only through the BgContParamUtils helpers.
        return BgContParamUtils.getManagerParam(entityNumber, orgUnitId);
    }

    @Override
    public JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey) {

        // Documents are checked in array order, and the method returns on the first one whose
        // result is BEYOND with at least one BYOND or PERMIT cause. Later documents are not
        // checked, and an empty array or no such document returns null.
        for (DynamicObject bizObj : bizObjs) {
            // Each document gets its own caller, and its entity number is read so the message can
            // be built for the right entity.
            IBgControlCaller call = new BgControlCallerImpl();
            String entityNumber = EntityUtils.getEntityNumber(bizObj);
            IControlResult controlResult = call.isBeyond(bizObj, operationKey);
            JSONObject jsonObject = new JSONObject();

            // Results other than BEYOND add nothing and move on to the next document.
            if (controlResult.getResult() == ControlResultEnum.BEYOND) {
                List<IResultCause> cause = controlResult.getCause();
                Boolean showBeyondMessage = controlResult.getShowBeyondMessage();
                // Both branches build their message with the BEYOND_BUDGET_TIP type and the
                // result's showBeyondMessage flag.
                String typeNumber = ControlMessageTypeEnum.BEYOND_BUDGET_TIP.getNumber();
                // BYOND causes take precedence: if any exist, only they form the message and
                // canBeyond is the string "false", so PERMIT causes on the same result are
                // ignored.
                if (cause.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.BYOND)) {
                    List<IResultCause> beyondCauses = cause.stream().filter(c -> c.getCause() == ControlCauseEnum.BYOND).collect(Collectors.toList());
                    jsonObject.put("message", BgControlUtils.getControlMessage(beyondCauses, entityNumber, showBeyondMessage, typeNumber));
                    jsonObject.put("canBeyond", "false");
                    return jsonObject;
                } else {
                    // With no BYOND cause, only PERMIT causes form the message and canBeyond is
                    // "true"; a BEYOND result with neither cause falls through to the next
                    // document.
                    if (cause.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.PERMIT)) {
                        List<IResultCause> permitCauses = cause.stream().filter(c -> c.getCause() == ControlCauseEnum.PERMIT).collect(Collectors.toList());
                        jsonObject.put("message", BgControlUtils.getControlMessage(permitCauses, entityNumber, showBeyondMessage,typeNumber));
                        jsonObject.put("canBeyond", "true");
                        return jsonObject;
                    }

                }
            }
        }

        return null;
    }

    @Override
    public String checkOperation(String entityNumber) {
        // Returns whatever OpBizRuleUtils.checkOperation reports for the entity number, unchanged.
        return OpBizRuleUtils.checkOperation(entityNumber);
    }

    @Override
    public void releaseBudget(String entityNumber, String bizId, String entryId) {
        IBgControlCaller caller = new BgControlCallerImpl();
        // Releases budget for one entry of a document, identified by entity number, document id
        // and entry id.
        caller.releaseEntryBudget(entityNumber, bizId, entryId);

    }

    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds) {
        // Rolls back with a null request id, leaving it to the caller implementation to handle
        // requests that have no id.
        new BgControlCallerImpl().budgetRollBack(entityNumber, bizIds,null);
    }

    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {
        // Passes the request id through, so the rollback can be tied to a specific request.
        new BgControlCallerImpl().budgetRollBack(entityNumber, bizIds,requestId);
    }

    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds) {
        // Confirms the requests with a null request id, in the same way the two-argument
        // budgetRollBack does.
        new BgControlCallerImpl().requestSuccess(entityNumber, bizIds,null);
    }

    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
        // Confirms success for the given document ids, passing the request id straight through.
        new BgControlCallerImpl().requestSuccess(entityNumber, bizIds,requestId);
    }
}
