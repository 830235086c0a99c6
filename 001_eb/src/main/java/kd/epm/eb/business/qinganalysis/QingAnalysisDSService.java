/*
 * Stores and checks data source records of entity eb_qinganalysisds, each linking a report model,
 * a business model and a dataset to a JSON field setup. transToModel reads a record into a
 * QingAnalysisDS and parses its JSON into a DsDataModel. packageDynamicObject and save write a
 * record back, and save also hands every text, hidden and value-field dimension to
 * QingAnalysisDSVarService in the same transaction. copy is built on load-and-save, and delete
 * removes each record's variables before the records. publishCheck runs the checks before
 * publishing: variables assigned, fields configured, members present and row count under a limit.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSService {

    private static final Log log = LogFactory.getLog(QingAnalysisDSQuery.class);
    private static final String ENTITY_NAME = "eb_qinganalysisds";

    /**
     * Holder class whose static field is built once, on the first call to getInstance, so the
     * private constructor runs a single time.
     */
    private static class InnerClass {
        private static final QingAnalysisDSService instance = new QingAnalysisDSService();
    }

    public static QingAnalysisDSService getInstance() {
        return InnerClass.instance;
    }

    private QingAnalysisDSService() {
    }

    /**
     * Throws a business exception instead of returning null when no record has this id, so callers
     * such as publishCheck can use the result directly.
     */
    public QingAnalysisDS load(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business"));
        }
        return transToModel(dynamicObject);
    }

    /**
     * Returns one row per id found, with only the id and status columns; ids with no record are
     * simply absent from the result.
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * The head row is built before the transaction opens, so its id, whether newly generated or
     * kept, is known up front and returned even though the variable rows are written afterwards.
     * The data model must be set, because its fields are read to collect variables; a null model
     * fails inside the try and rolls back the head row too.
     */
    public long save(QingAnalysisDS model) {
        // 1.保存数据源表结构数据
        DynamicObject dynamicObject = this.packageDynamicObject(model);
        long qingDsId = dynamicObject.getLong("id");
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // 2.保存变量定义
                List<DimensionDto> dtoList = new ArrayList<>(20);
                dtoList.addAll(model.getDataModel().getTextFields());
                dtoList.addAll(model.getDataModel().getHideFields());
                // Every value-field configuration adds its dimensions, so the variable list is the
                // union of text, hidden and all value-field dimensions, duplicates included.
                model.getDataModel().getValueFieldConf().forEach(valueField -> dtoList.addAll(valueField.getDims()));
                QingAnalysisDSVarService.getInstance().save(model.getModelId(), qingDsId, dtoList);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return qingDsId;
    }

    /**
     * Runs in one transaction: per-id variable deletion first, then a single bulk delete of all
     * head rows, so a failure in either step rolls back both.
     */
    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                ids.forEach(id -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
                    // Ids with no record are skipped here; they still appear in the bulk delete
                    // filter, where they match nothing.
                    if (dynamicObject == null) {
                        return;
                    }
                    // The model reference is read to scope the variable deletion to this record's
                    // model and id.
                    DynamicObject model = dynamicObject.getDynamicObject("model");
                    long modelId = model.getLong("id");
                    QingAnalysisDSVarService.getInstance().delete(modelId, id);
                });
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads only the status and modifier columns; every loaded record gets the same user and
     * timestamp. Ids with no record are skipped silently, and this method opens no transaction of
     * its own.
     */
    public void updateStatus(QingAnalysisDSConstants.Status status, List<Long> pkIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifydate", new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * Builds a new record from the source's fields and saves it through save, so the copy also
     * gets its own variable rows rebuilt from the parsed data model.
     */
    public long copy(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business"));
        }
        QingAnalysisDS model = transToModel(dynamicObject);
        QingAnalysisDS newModel = new QingAnalysisDS();
        // 复用属性相同的名称，复制
        try {
            // Copies properties with matching names from the loaded model onto the new one;
            // identity, naming, status and audit fields are then overwritten below.
            BeanUtils.copyProperties(newModel, model);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();

        String name = model.getName();
        // Keeps the copied name at most 50 characters: a 60-character name becomes its first 46
        // characters plus "copy"; a 10-character name just gets "copy" appended.
        if (name.length() > 46) {
            name = name.substring(0, 46);
        }
        name = name + "copy";
        // Clearing the id sends packageDynamicObject down its new-record branch instead of
        // reloading and overwriting the source row.
        newModel.setId(0L);
        newModel.setName(name);
        newModel.setNumber("QingAnalysisDS-" + System.currentTimeMillis());
        newModel.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        newModel.setCreatorId(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifierId(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        return this.save(newModel);
    }

    /**
     * Uniqueness check for a field value inside one model. When pkId is set, that record is
     * excluded, so editing record 5 with its own unchanged name returns false; a null or 0 pkId
     * checks against every record of the model.
     */
    public boolean exist(Long modelId, String field, String expectStr, Long pkId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        if (pkId != null && pkId != 0) {
            qf2.and(new QFilter("id", "!=", pkId));
        }

        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * The model, bizmodel, dataset and modifier references must all be present; each is
     * dereferenced for its id without a null check.
     */
    public QingAnalysisDS transToModel(DynamicObject dynamicObject) {
        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(dynamicObject.getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setStatus(dynamicObject.getString("status"));

        // 报表模型
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        // 业务-财务模型
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        model.setDataset(dynamicObject.getDynamicObject("dataset").getLong("id"));
        model.setTextField(dynamicObject.getString("textfield"));
        model.setValueField(dynamicObject.getString("valuefield"));
        model.setData(dynamicObject.getString("data"));
        model.setFilterEmpty(dynamicObject.getBoolean("filterempty"));
        model.setBpFieldType(dynamicObject.getString("bpfieldtype"));

        model.setModifierId(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifydate"));

        // The JSON column is parsed only when it holds text; for a blank value the data model is
        // not set, and save or publishCheck would then fail on it.
        if (StringUtils.isNotBlank(model.getData())) {
            model.setDataModel(JSON.parseObject(model.getData(), DsDataModel.class));
        }
        return model;
    }

    /**
     * New records get a freshly generated global id plus creator, create date and initial status;
     * existing ids are reloaded so unchanged columns keep their stored values. Either way, every
     * business column is then overwritten from the model.
     */
    private DynamicObject packageDynamicObject(QingAnalysisDS model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreatorId());
            dynamicObject.set("createdate", model.getCreateTime());
            dynamicObject.set("status", model.getStatus());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Reached only on the reload branch, when the id no longer exists in the database.
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据源不存在，保存失败。", "QingAnalysisDSService_0", "epm-eb-business"));
        }
        dynamicObject.set("id", id);
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("textfield", model.getTextField());
        dynamicObject.set("valuefield", model.getValueField());
        dynamicObject.set("data", model.getData());
        dynamicObject.set("filterempty", model.getFilterEmpty());
        dynamicObject.set("bpfieldtype", model.getBpFieldType());
        dynamicObject.set("modifier", model.getModifierId());
        // The modify date is filled from the model's modify time.
        dynamicObject.set("modifydate", model.getModifyTime());
        return dynamicObject;
    }

    /**
     * Returns the data model when every check passes and null after a tip has been shown to the
     * user. Missing records and unassigned variables throw instead of returning null.
     */
    public DsDataModel publishCheck(long id, IFormView view) {
        QingAnalysisDS qingAnalysisDS = this.load(id);
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        // 校验变量是否已完成分赋值
        if (!checkVariableIsComplete(qingAnalysisDS.getModelId(), id, view)) {
            return null;
        }
        // 校验字段是否配置完成
        dataModel = this.checkFieldIsComplete(qingAnalysisDS.getModelId(), dataModel, view);
        if (dataModel != null) {
            try {
                // 查询数据量
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(qingAnalysisDS.getModelId());
                DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
                // The query is built to count rows and check members only.
                QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, qingAnalysisDS.getDataset(), processor, 0, 0);
                long totalCount = qingAnalysisDSQuery.getTotalCount();
                // 数据成员校验
                qingAnalysisDSQuery.checkMemberIsExits();

                // 数据量上限校验
                String maxDataCount = System.getProperty("qing_analysis_ds_max_data_count", "10000000");
                if (totalCount > Integer.parseInt(maxDataCount)) {
                    view.showTipNotification(ResManager.loadResFormat("数据量超过%1，请缩小文本字段配置的范围。", "QingAnalysisDSService_8", "epm-eb-business", maxDataCount));
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(qingAnalysisDS.getName() + ":" + e.getMessage());
            }
        }
        return dataModel;
    }

    /**
     * Checks in a fixed order and stops at the first problem, showing one tip and returning null.
     * Hidden and text fields each need members, the value dimension list and the value
     * configurations must both be non-empty, and only the first configuration is matched against
     * the value dimensions.
     */
    public DsDataModel checkFieldIsComplete(long modelId, DsDataModel dataModel, IFormView view) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 校验隐藏字段
        List<DimensionDto> hideFields = dataModel.getHideFields();
        for (DimensionDto d : hideFields) {
            if (CollectionUtils.isEmpty(d.getMembers())) {
                // The model cache is used only to turn the dimension number into a display name
                // for the tip.
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", dimension.getName()));
                return null;
            }
        }
        // 校验文本字段
        List<DimensionDto> textFields = dataModel.getTextFields();
        for (DimensionDto d : textFields) {
            if (CollectionUtils.isEmpty(d.getMembers())) {
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", dimension.getName()));
                return null;
            }
        }
        // 校验数值字段是否至少有一个维度
        List<String> valueFields = dataModel.getValueFields();
        if (CollectionUtils.isEmpty(valueFields)) {
            view.showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDSService_3", "epm-eb-business"));
            return null;
        }
        List<ValueFieldConfigDto> dtoList = dataModel.getValueFieldConf();
        if (CollectionUtils.isEmpty(dtoList)) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business"));
            return null;
        }
        // 数值字段
        ValueFieldConfigDto configDto = dtoList.get(0);
        // 维度size与数值字段size是否一致
        if (configDto.getDims().size() != valueFields.size()) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business"));
            return null;
        }
        for (DimensionDto dto : configDto.getDims()) {
            if (!valueFields.contains(dto.getDimNumber()) || CollectionUtils.isEmpty(dto.getMembers())) {
                view.showTipNotification(ResManager.loadKDString("请完善数值字段的配置。", "QingAnalysisDSService_5", "epm-eb-business"));
                return null;
            }
        }

        return dataModel;
    }

    /**
     * Returns true when no variables exist or all have assigned JSON; otherwise it throws instead
     * of returning false, which stops publishing with a message asking the user to assign the
     * variables first.
     */
    private boolean checkVariableIsComplete(long modelId, long qingDsId, IFormView view) {
        // 查询变量
        List<QingAnalysisDSVar> varList = QingAnalysisDSVarService.getInstance().queryVarConf(modelId, qingDsId);
        if (CollectionUtils.isNotEmpty(varList)) {
            // A variable counts as unassigned when its JSON is null or empty; one such variable is
            // enough to fail the check.
            Optional<QingAnalysisDSVar> optional = varList.stream().filter(var -> StringUtils.isEmpty(var.getVariableJson())).findAny();
            if (optional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("存在未赋值变量，请先于变量赋值中赋值后再进行发布。", "QingAnalysisDSService_11", "epm-eb-business"));
            }
        }
        return true;
    }
}
