/*
 * Records which variables each Qing analysis data source uses, one eb_qingds_var row per source
 * and variable. It keeps the model-level counts in QingAnalysisDSVarModelService and the member
 * quote registry in step with those rows. save compares the variables now in a source's dimension
 * DTOs with the stored rows under a per-source lock. Removed variables are deleted, their model
 * counts lowered and zero-count model records dropped; new ones are inserted and counted at model
 * level. delete removes all of a source's rows the same way. queryVarConf joins a source's rows
 * with the model-level JSON configuration.
 */
package kd.epm.eb.business.qinganalysis;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVarModel;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class QingAnalysisDSVarService {

    private static final String ENTITY_NAME = "eb_qingds_var";

    private static class InnerClass {
        private final static QingAnalysisDSVarService instance = new QingAnalysisDSVarService();
    }

    public static QingAnalysisDSVarService getInstance() {
        return InnerClass.instance;
    }

    private QingAnalysisDSVarService() {
    }

    /**
     * Attaches the model-level variablejson to each of the source's rows, matched by variable id.
     * If the model has duplicate records, the last one wins. Variables with no model record get
     * null.
     */
    public List<QingAnalysisDSVar> queryVarConf(long modelId, long qingDsId) {
        List<QingAnalysisDSVar> varList = query(qingDsId);
        if (CollectionUtils.isEmpty(varList)) {
            return Collections.emptyList();
        }
        List<Long> varIdList = varList.stream().map(QingAnalysisDSVar::getVariableId).collect(Collectors.toList());
        List<QingAnalysisDSVarModel> varConfList = QingAnalysisDSVarModelService.getInstance().queryByVariable(modelId, varIdList);
        Map<Long, String> varConfMap = varConfList.stream().collect(Collectors.toMap(QingAnalysisDSVarModel::getVariableId, QingAnalysisDSVarModel::getVariableJson, (o1, o2) -> o2));

        varList.forEach(var -> var.setVariableJson(varConfMap.get(var.getVariableId())));
        return varList;
    }

    public List<QingAnalysisDSVar> query(long qingDsId) {
        String selectField = "id, qingdsid, dimensionid, variableid, varnumber, variablejson";
        QFilter qFilter = new QFilter("qingdsid", "=", qingDsId);
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectField, qFilter.toArray());
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * Replaces the source's variable set with the variables extracted from the DTOs, which are
     * unfiltered because null is passed. If the lock is not obtained within 5000 ms, the method
     * returns silently. Example: stored {1,2} and extracted {2,3}: variable 1 is deleted and its
     * model count lowered, variable 3 is inserted and counted, and variable 2 stays as it is.
     */
    public void save(long modelId, long qingDsId, List<DimensionDto> dimensionDtoList) {
        Map<Long, Long> varDimMap = new HashMap<>(16);
        Map<Long, DimMemberDto> varMemMap = new HashMap<>(16);
        List<Long> variableIdList = new ArrayList<>(16);
        QingAnalysisDSVarModelService.getInstance().extractVariable(modelId, dimensionDtoList, varDimMap, varMemMap, variableIdList, null);

        DLock dLock = DLock.create("bgmd/qing/analysis/ds/var/" + qingDsId);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000);
        if (!lockFlag) {
            return;
        }
        try {
            List<QingAnalysisDSVar> varRecords = query(qingDsId);
            // When the source had no variables and still has none, the member quote refresh is
            // also skipped.
            if (CollectionUtils.isEmpty(variableIdList) && CollectionUtils.isEmpty(varRecords)) {
                return;
            }

            Set<Long> exitsVarIdSet = varRecords.stream().map(QingAnalysisDSVar::getVariableId).collect(Collectors.toSet());

            Set<Long> variableIdSet = new HashSet<>(variableIdList);
            Set<Long> needInsertVarSet = Sets.difference(variableIdSet, exitsVarIdSet);
            Set<Long> needDeleteVarSet = Sets.difference(exitsVarIdSet, variableIdSet);

            DynamicObject[] dynamicObjects = needInsertVarSet.stream().map(varId -> {
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                data.set("qingdsid", qingDsId);
                data.set("dimensionid", varDimMap.get(varId));
                data.set("variableid", varId);
                data.set("varnumber", varMemMap.get(varId).getNumber());
                return data;
            }).toArray(DynamicObject[]::new);

            // The count is lowered before the model-level delete, because that delete only removes
            // records whose count is at or below zero.
            if (CollectionUtils.isNotEmpty(needDeleteVarSet)) {
                QFilter delFilter = new QFilter("variableid", "in", needDeleteVarSet).and("qingdsid", "=", qingDsId);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{delFilter});
                QingAnalysisDSVarModelService.getInstance().decreaseUseCount(modelId, needDeleteVarSet);
                QingAnalysisDSVarModelService.getInstance().delete(modelId, needDeleteVarSet);
            }
            if (CollectionUtils.isNotEmpty(needInsertVarSet)) {
                SaveServiceHelper.save(dynamicObjects);
                // Only the newly linked ids are passed as the filter, so variables this source
                // already used are not counted a second time.
                QingAnalysisDSVarModelService.getInstance().save(modelId, needInsertVarSet, dimensionDtoList);
            }
            // Member quotes for the source are replaced wholesale: all existing ones are deleted,
            // then one quote per current variable is saved, using the dimension id from varDimMap.
            // With no variables, only the delete runs.
            if (CollectionUtils.isNotEmpty(variableIdSet)) {
                List<MemberQuoteDao> quotes = variableIdSet.stream().map(varId -> new MemberQuoteDao(modelId, 0L, varDimMap.get(varId), varId, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.QING_ANALYSIS_DS, qingDsId)).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", MemberQuoteResourceEnum.QING_ANALYSIS_DS.getType(), Collections.singletonList(qingDsId));
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", quotes);
            } else {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", MemberQuoteResourceEnum.QING_ANALYSIS_DS.getType(), Collections.singletonList(qingDsId));
            }
        } finally {
            dLock.unlock();
        }
    }

    /**
     * Removes every variable row of the source under the same per-source lock. Each variable's
     * model count is then lowered, and model records that reach zero or below are deleted. If the
     * lock times out or the source has no rows, nothing changes.
     */
    public void delete(long modelId, long qingDsId) {

        DLock dLock = DLock.create("bgmd/qing/analysis/ds/var/" + qingDsId);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000);
        if (!lockFlag) {
            return;
        }
        try {
            List<QingAnalysisDSVar> varRecords = query(qingDsId);

            if (CollectionUtils.isEmpty(varRecords)) {
                return;
            }

            Set<Long> needDeleteVarSet = varRecords.stream().map(QingAnalysisDSVar::getVariableId).collect(Collectors.toSet());
            QFilter delFilter = new QFilter("qingdsid", "=", qingDsId);
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{delFilter});
            QingAnalysisDSVarModelService.getInstance().decreaseUseCount(modelId, needDeleteVarSet);
            QingAnalysisDSVarModelService.getInstance().delete(modelId, needDeleteVarSet);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * Copies the columns selected by query into the entity. variablejson is taken from this
     * table's own row, and queryVarConf overwrites it afterwards.
     */
    public QingAnalysisDSVar transToModel(DynamicObject dynamicObject) {
        QingAnalysisDSVar model = new QingAnalysisDSVar();
        model.setId(dynamicObject.getLong("id"));
        model.setQingDsId(dynamicObject.getLong("qingdsid"));
        model.setDimensionId(dynamicObject.getLong("dimensionid"));
        model.setVariableId(dynamicObject.getLong("variableid"));
        model.setVarNumber(dynamicObject.getString("varnumber"));
        model.setVariableJson(dynamicObject.getString("variablejson"));
        return model;
    }

}
