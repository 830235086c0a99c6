/*
 * Tracks, per model, which dimension variables the analysis data sources reference and how many
 * times, in the records of ENTITY_NAME. `save` runs `extractVariable` to collect variable members
 * from dimension DTOs. Under a per-model distributed lock it raises the count of variables that
 * already have a record and inserts the others with a count of one. `decreaseUseCount` lowers
 * counts, and `delete` removes only records whose count is zero or below. `update` stores the
 * variable JSON that `getModelVarConf` reads back into maps keyed by dimension number. The service
 * holds no mutable state and is reached through one lazily created instance.
 */
package kd.epm.eb.business.qinganalysis;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVarModel;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSVarModelService {

    private static final String ENTITY_NAME = "eb_qingds_mvar";

    /**
     * Holder idiom: the JVM initialises this class once, on the first `getInstance` call, so
     * exactly one instance exists without explicit synchronisation.
     */
    private static class InnerClass {
        private final static QingAnalysisDSVarModelService instance = new QingAnalysisDSVarModelService();
    }

    public static QingAnalysisDSVarModelService getInstance() {
        return InnerClass.instance;
    }

    private QingAnalysisDSVarModelService() {
    }

    public Map<String, Map<String, String>> getModelVarConf(long modelId) {
        List<QingAnalysisDSVarModel> varConfList = queryByModel(modelId);
        if (CollectionUtils.isEmpty(varConfList)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> dimVarMap = new HashMap<>(16);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        varConfList.forEach(var -> {
            long dimId = var.getDimensionId();
            Dimension dimension = modelCache.getDimension(dimId);
            if (dimension == null || StringUtils.isEmpty(var.getVariableJson())) {
                return;
            }
            String dimNumber = dimension.getNumber();

            // Groups every record of the same dimension into one inner map.
            Map<String, String> varMap = dimVarMap.computeIfAbsent(dimNumber, k -> new HashMap<>(16));

            // The JSON must be a non-empty array whose first element has "number" and "name"
            // entries; any later elements are ignored.
            List<Map<String, Object>> varMemberInfos = SerializationUtils.fromJsonString(var.getVariableJson(), List.class);
            Map<String, Object> varMemberInfo = varMemberInfos.get(0);
            String realNumber = varMemberInfo.get("number").toString();
            String memName = varMemberInfo.get("name").toString();
            // Two records that produce the same key in one dimension overwrite each other, so the
            // last one read wins.
            varMap.put(var.getVarNumber() + '!' + memName, realNumber);
        });
        return dimVarMap;
    }


    /**
     * Fetches all records of the model and converts each with `transToModel`; returns an immutable
     * empty list when there are none.
     */
    public List<QingAnalysisDSVarModel> queryByModel(long modelId) {
        String selectField = "id, modelid, dimensionid, variableid, varnumber, variablejson, usecount";
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectField, qFilter.toArray());
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * Same as `queryByModel` but limited to the given variable ids through an "in" filter.
     */
    public List<QingAnalysisDSVarModel> queryByVariable(long modelId, List<Long> variableIds) {
        String selectField = "id, modelid, dimensionid, variableid, varnumber, variablejson, usecount";
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("variableid", "in", variableIds);
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectField, qFilter.toArray());
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * A null `dsVarSet` accepts every variable found; otherwise only the ids it contains are
     * counted.
     */
    public void save(long modelId, Set<Long> dsVarSet, List<DimensionDto> dimensionDtoList) {
        Map<Long, Long> varDimMap = new HashMap<>(16);
        Map<Long, DimMemberDto> varMemMap = new HashMap<>(16);
        List<Long> variableIdList = new ArrayList<>(16);
        extractVariable(modelId, dimensionDtoList, varDimMap, varMemMap, variableIdList, dsVarSet);

        // Nothing to count, so the method returns before taking the lock or touching the database.
        if (CollectionUtils.isEmpty(variableIdList)) {
            return;
        }

        // The key includes the model id, so concurrent saves for one model serialise their
        // read-then-insert steps and do not both insert a record for the same variable.
        DLock dLock = DLock.create("bgmd/qing/analysis/ds/var/" + modelId);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000);
        // If the lock is not acquired within 5 seconds, the call throws so that the caller
        // knows the counts were not updated.
        if (!lockFlag) {
            throw new KDBizException("Unable to acquire the model variable lock within 5 seconds, please try again later.");
        }
        try {
            // Read inside the lock so that the split into update and insert reflects records
            // committed by earlier holders.
            List<QingAnalysisDSVarModel> varRecords = queryByVariable(modelId, variableIdList);
            Set<Long> exitsVarIdSet = varRecords.stream().map(QingAnalysisDSVarModel::getVariableId).collect(Collectors.toSet());

            Set<Long> variableIdSet = new HashSet<>(variableIdList);
            // Duplicate ids collapse in the set, so a variable referenced twice counts once per
            // save. Example: list [1, 2, 2] with existing {2} gives update {2} and insert {1}.
            Set<Long> needUpdateVarSet = Sets.intersection(variableIdSet, exitsVarIdSet);
            Set<Long> needInsertVarSet = Sets.difference(variableIdSet, exitsVarIdSet);

            // New records get their dimension and number from the maps that `extractVariable`
            // filled. No variable JSON is written here, so `getModelVarConf` skips such a record
            // until `update` stores one.
            DynamicObject[] dynamicObjects = needInsertVarSet.stream().map(varId -> {
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                data.set("modelid", modelId);
                data.set("dimensionid", varDimMap.get(varId));
                data.set("variableid", varId);
                data.set("varnumber", varMemMap.get(varId).getNumber());
                data.set("usecount", 1);
                return data;
            }).toArray(DynamicObject[]::new);

            increaseUseCount(modelId, needUpdateVarSet);
            SaveServiceHelper.save(dynamicObjects);
        } finally {
            // Released in finally so that a failed query, update or save does not leave the model
            // locked.
            dLock.unlock();
        }
    }

    /**
     * Fills the three output collections passed in. Each dimension number in the DTOs must resolve
     * in the model cache, because the returned dimension is dereferenced without a check.
     */
    public void extractVariable(long modelId, List<DimensionDto> dimensionDtoList,
                                Map<Long, Long> varDimMap, Map<Long, DimMemberDto> varMemMap, List<Long> variableIdList, Set<Long> dsVarSet) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Fetched once per call and reused for every budget-period member in the loop.
        DimMemberDto bpBaseYVar = QingAnalysisDSVarModelService.getInstance().getBpBaseYVar(modelId);

        dimensionDtoList.forEach(dimDto -> {
            String dimNumber = dimDto.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            Long dimensionId = dimension.getId();

            dimDto.getMembers().forEach(memDto -> {
                String memNumber = memDto.getNumber();

                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    Long variableId;
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                            && (memNumber.startsWith("@NextY") || memNumber.startsWith("@BaseY") || memNumber.startsWith("@LastY"))) {
                        variableId = bpBaseYVar.getId();
                        memDto = bpBaseYVar;
                    } else {
                        variableId = memDto.getId();
                    }
                    if (dsVarSet == null || dsVarSet.contains(variableId)) {
                        // A repeated id overwrites the same map entries, but the list receives it
                        // again; `save` removes these duplicates.
                        varDimMap.put(variableId, dimensionId);
                        varMemMap.put(variableId, memDto);
                        variableIdList.add(variableId);
                    }
                }
            });
        });
    }

    /**
     * 查询模型-预算期间成员-@BaseY默认成员
     */
    public DimMemberDto getBpBaseYVar(long modelId) {
        // If no @BaseY variable exists, an empty DTO with unset fields is returned instead of
        // null.
        String varNumber = "@BaseY";
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        DynamicObject dyObj = getVariableObj(modelId, dimNumber, varNumber);
        DimMemberDto memDto = new DimMemberDto();
        if (dyObj != null) {
            memDto.setId(dyObj.getLong("id"));
            memDto.setNumber(dyObj.getString("number"));
            memDto.setName(dyObj.getString("name"));
        }
        return memDto;
    }

    /**
     * 获取预定义变量行信息
     *
     * @param modelId   模型ID
     * @param dimNumber 维度编码
     * @return 变量对象
     */
    public DynamicObject getVariableObj(long modelId, String dimNumber, String varNumber) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Matches the variable by model, number and the id of the dimension resolved from the
        // cache; `queryOne` returns a single row, or null when none matches.
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and("number", "=", varNumber)
                .and("dimension", "=", dimension.getId());
        return QueryServiceHelper.queryOne("eb_periodvariable",
                "id, name, number, grouptype, dimension",
                new QFilter[]{qFilter});
    }

    public void increaseUseCount(long modelId, Collection<Long> variableIds) {
        if (CollectionUtils.isEmpty(variableIds)) {
            return;
        }
        // Writes the physical table directly, one statement per variable id, run as a batch on the
        // epm database route. Ids without a record match no rows and are left unchanged.
        String sql = "update t_eb_qingds_mvar set fusecount = fusecount + 1 where fmodelid = ? and fvariableid = ?";
        List<Object[]> params = variableIds.stream().map(varId -> new Object[]{modelId, varId}).collect(Collectors.toList());
        DB.executeBatch(BgBaseConstant.epm, sql, params);
    }

    public void decreaseUseCount(long modelId, Collection<Long> variableIds) {
        if (CollectionUtils.isEmpty(variableIds)) {
            return;
        }
        // Has no floor at zero. `delete` removes only records whose count is zero or below, so a
        // record disappears once decreases have brought its count that low.
        String sql = "update t_eb_qingds_mvar set fusecount = fusecount - 1 where fmodelid = ? and fvariableid = ?";
        List<Object[]> params = variableIds.stream().map(varId -> new Object[]{modelId, varId}).collect(Collectors.toList());
        DB.executeBatch(BgBaseConstant.epm, sql, params);
    }

    public void delete(long modelId, Collection<Long> variableIds) {
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("variableid", "in", variableIds);
        // Records still referenced (count above zero) survive even when their ids are passed in.
        qFilter.and("usecount", "<=", 0);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * Each element must carry "variablejson" and "dataid". Rows with blank JSON are dropped, and
     * the rest become partial objects with id, model and JSON that are updated in a single
     * transaction.
     */
    public void update(long modelId, DynamicObjectCollection varConfList) {
        DynamicObject[] dynamicObjects = varConfList.stream().map(v -> {
            String varJson = v.getString("variablejson");
            if (StringUtils.isBlank(varJson)) {
                return null;
            }
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            data.set("id", v.getLong("dataid"));
            data.set("modelid", modelId);
            data.set("variablejson", varJson);
            return data;
        }).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // `TX.required` joins a surrounding transaction or starts one. Any failure marks it for
        // rollback and is rethrown as a `KDBizException` carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(dynamicObjects);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * The fields read here match the select list of both query methods, so a new field must be
     * added to that list and here.
     */
    public QingAnalysisDSVarModel transToModel(DynamicObject dynamicObject) {
        QingAnalysisDSVarModel model = new QingAnalysisDSVarModel();
        model.setId(dynamicObject.getLong("id"));
        model.setModelId(dynamicObject.getLong("modelid"));
        model.setDimensionId(dynamicObject.getLong("dimensionid"));
        model.setVariableId(dynamicObject.getLong("variableid"));
        model.setVarNumber(dynamicObject.getString("varnumber"));
        model.setUseCount(dynamicObject.getLong("usecount"));
        model.setVariableJson(dynamicObject.getString("variablejson"));
        return model;
    }

}
