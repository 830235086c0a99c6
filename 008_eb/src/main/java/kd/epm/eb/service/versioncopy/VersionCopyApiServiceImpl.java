/*
 * Runs a copy of budget data from a source version to a target version in the background and
 * reports its progress through a record of type eb_versioncopyrecord. A request is checked, turned
 * into a VersionCopySchemeExecuteEntity, and given a pre-generated record id that is returned at
 * once while a pooled task does the work. The task walks every dataset of the model, splits
 * accounts and entities into chunks, and runs one OLAP compute command per chunk pair. After each
 * step it saves a percent string to the record. getVersionExecuteProgress reads that record back
 * so callers can poll with the returned id.
 */
package kd.epm.eb.service.versioncopy;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.versioncopy.VersionCopySchemeExecuteEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class VersionCopyApiServiceImpl implements VersionCopyApiService {
    private static final Log log = LogFactory.getLog(VersionCopyApiServiceImpl.class);

    /**
     * Staleness limit in seconds for checkVersionCopyRunning: an EXECUTING record whose lasttime
     * is less than 1200 s old counts as still running, and an older one is marked failed.
     */
    private static final int HEART_RATE = 1200;

    /**
     * Chunk sizes used by splitList in execute: at most 10 entity numbers and 50 account numbers
     * go into one compute command.
     */
    private static final int ORG_MEMBERNUM = 10;
    private static final int ACCOUNT_MEMBERNUM = 50;

    /**
     * Per-instance map from record id to a percent value; execute seeds the entry for its record
     * with 0.0 through computeIfAbsent.
     */
    private Map<Long, Double> processMap = new HashMap<>(16);

    /**
     * Static pool shared by every instance; copy jobs submitted by beginCopy wait on an unbounded
     * LinkedBlockingQueue, so submission itself does not reject work.
     */
    private static ExecutorService es = new EBThreadPoolExecutor(1, 2, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());


    @Override
    public ApiResult getVersionExecuteProgressV1(Map<String, Object> params) {
        // Map-based entry point: missing keys become empty strings, so they fall into the empty
        // checks of the typed overload instead of causing a cast of null.
        return getVersionExecuteProgress((String) params.getOrDefault("modelNumber", ""
        ), (String) params.getOrDefault("recordId", ""
        ));
    }


    @Override
    public ApiResult getVersionExecuteProgress(String modelNumber, String recordId) {
        log.info("getVersionExecuteProgress params-> model{} , recordId:{}", modelNumber, recordId);
        if (StringUtils.isEmpty(modelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。",
                    "VersionCopyApiServiceImpl_0", "epm-eb-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(recordId)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的记录id为空,请检查", "VersionCopyApiServiceImpl_10", "epm-eb-mservice", new Object[0]));
        }
        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();
        // The filter uses both model and record id, so an id that belongs to another model is
        // reported as having no record.
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and(new QFilter("id", "=", IDUtils.toLong(recordId)));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("eb_versioncopyrecord","status,msg",qFilter.toArray());
        if (record == null) {
            return EBApiResult.fail(ResManager.loadKDString("暂无相关记录。", "VersionCopyApiServiceImpl_11", "epm-eb-mservice", new Object[0]));
        }
        String status = record.getString("status");
        Map<String, Object> resultMap = new HashMap<>(3);

        // Defaults to the success text; only the FAILED, CANCEL and EXECUTING branches replace it,
        // and an unknown status keeps it.
        String message = CopyDataEnum.SUCCESS.getName();
        // Progress is put in the result only for SUCCESS (fixed at 100) and for an EXECUTING
        // record whose msg ends with "%"; otherwise the map has no progress key.
        Integer progress = 0;
        if (CopyDataEnum.SUCCESS.getIndex().equals(status)) {
            progress = 100;
            resultMap.put("progress", progress);
        }else if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            message = record.getString("msg");
        }else if (CopyDataEnum.CANCEL.getIndex().equals(status)) {
            message = record.getString("msg");
        }else if (CopyDataEnum.EXECUTING.getIndex().equals(status)) {
            message = CopyDataEnum.EXECUTING.getName();
            String msg = record.getString("msg");
            //判断当前进度是数字还是异常信息
            if (msg.endsWith("%")){
                String s = msg.replaceAll("%", "");
                try {
                    Double aDouble = Double.valueOf(s);
                    progress = aDouble.intValue();
                }catch (Exception e){
                    log.error("数据转换错误：",e);
                }
                // A msg that ends with "%" but does not parse still reports progress 0, because
                // the failure is only logged.
                resultMap.put("progress",progress);
            }
        }
        resultMap.put("msg",message);
        resultMap.put("status",status);

        return EBApiResult.success(resultMap);
    }

    @Override
    public ApiResult copyExecuteV1(Map<String, Object> params) {
        log.info("copyExecuteParams:{}", params);
        ApiResult apiResult = checkReqeustEntry(params);
        if (apiResult!=null){
            return apiResult;
        }
        // Round-trips the map through fastjson so its keys are bound to the fields of
        // VersionCopyExecuteRequestEntry by name.
        VersionCopyExecuteRequestEntry requestEntry = JSON.parseObject(JSON.toJSONString(params), VersionCopyExecuteRequestEntry.class);
        return copyExecute(requestEntry);
    }

    @Override
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry) {
        log.info("copyExecuteParams:{}", requestEntry);
        // The typed overload checks its fields again, so both entry points go through the same
        // field checks.
        ApiResult apiResult = checkReqeustEntry(requestEntry);
        if (apiResult!=null){
            return apiResult;
        }
        return beginCopy(requestEntry);
    }

    @NotNull
    private ApiResult beginCopy(VersionCopyExecuteRequestEntry requestEntry) {
        // Returns either a failure ApiResult (unknown business model) or the execute entity, so
        // the type check decides which path is taken.
        Object viewsionCopyObj = createViewsionCopyObj(requestEntry);
        if (viewsionCopyObj instanceof ApiResult){
            return (ApiResult)viewsionCopyObj;
        }
        VersionCopySchemeExecuteEntity executeEntity = (VersionCopySchemeExecuteEntity) viewsionCopyObj;

        DynamicObject recordDyn = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
        // The record id is generated here, before the task runs, so it can be returned to the
        // caller at once and used to poll progress while the copy is still queued or running.
        recordDyn.set("id",DBServiceHelper.genGlobalLongId());

        log.info("接收执行请求");
        //异步执行
        es.submit(() -> {
            try {
                log.info("开始执行");
                // Passing 0 as id makes saveExecuteLog fill the header fields (executor, model,
                // versions, entries, texts) on this first save; later calls pass the real id and
                // only update status, msg and lasttime.
                saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, executeEntity,true,recordDyn,requestEntry);
                execute(executeEntity, requestEntry, recordDyn);
            } catch (Exception e) {
                log.error("版本复制执行失败:", e);
                // The failure save passes the non-zero record id, so only status, message and the
                // common fields are overwritten.
                saveExecuteLog(ResManager.loadResFormat("版本复制执行失败:%1", "VersionCopyExecutePlugin_18", "epm-eb-formplugin", new Object[]{e.getMessage()})
                        , CopyDataEnum.FAILED.getIndex(), recordDyn.getLong("id"), executeEntity,true,recordDyn,requestEntry);
            }
        });
        log.info("提交执行请求成功");
        // The response carries the record id as a string; the copy result is read later through
        // getVersionExecuteProgress.
        Map<String,Object> result = new HashMap<>(16);
        result.put("recordId",recordDyn.getString("id"));
        ApiResult success = ApiResult.success(result);
        success.setMessage(ResManager.loadKDString("版本复制执行提交成功。", "VersionCopyApiServiceImpl_12", "epm-eb-mservice", new Object[0]));
        return success;
    }

    //执行复制
    private void execute(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn) {
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        // Reads the dimension layout of each dataset once, up front, so the per-dataset loop below
        // only looks it up by dataset id.
        long modelId = versionCopyEntity.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        //没有数据集直接返回
        if (datasetIds.length == 0) {
            saveExecuteLog(ResManager.loadKDString("版本复制成功", "VersionCopyExecutePlugin_8", "epm-eb-formplugin", new Object[0])
                    , CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity,true,recordDyn,requestEntry);
            return;
        }

        //数据集占总的百分比
        Double percentOfDataset = 100.0 / datasetIds.length;
        //获取当前模型下按数据集的维度、成员
        Map<Long, Map<String, List<String>>> datasetDimAndMem = getDatasetDimAndMem(datasetIds, modelCache, versionCopyEntity,true);

        int i = 0;
        log.info("共" + datasetIds.length + "个数据集--");
        // Progress is kept as a local Double starting from the map value, and each step adds a
        // fraction of the dataset share; the integer part is what gets saved.
        Double percent = processMap.computeIfAbsent(recordDyn.getLong("id"), k -> 0.0);
        for (int index = 0; index < datasetIds.length; index++) {
            Long datasetId = datasetIds[index];
            i++;
            log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);

            // Saves the progress reached before this dataset starts, which also refreshes lasttime
            // as a heartbeat.
            saveExecuteLog(percent.intValue()+"%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity,true,recordDyn,requestEntry);

            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            Long busModelId = null;

            // Only datasets bound to the requested business model are copied; any other dataset is
            // skipped but still adds its full share so the total can reach 100.
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);

                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                if (!busModelId.equals(tarBusModelId)) {
                    percent += percentOfDataset;
                    saveExecuteLog(percent.intValue()+"%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity,true,recordDyn,requestEntry);
                    continue;
                }
            }

            //获取账户维度
            Map<String, List<String>> memberMap = datasetDimAndMem.get(datasetId);
            // Replaces the account list built by getDatasetDimAndMem with the accounts from
            // DimensionServiceHelper for this dataset; memberMap is changed in place and passed on
            // to copyData.
            List<String> accountNums = DimensionServiceHelper.getAccountByDataset(modelId, datasetId, true);
            memberMap.put(SysDimensionEnum.Account.getNumber(), accountNums);

            List<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
            // A dataset with no accounts is skipped with its full share added.
            if (accounts.size() == 0) {
                percent += percentOfDataset;
                saveExecuteLog(percent.intValue()+"%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
                continue;
            }
            //拆分科目
            List<List<String>> sp_accountlist = splitList(accounts, ACCOUNT_MEMBERNUM);
            // Splits the dataset share over account chunks. Example: 120 accounts give chunks of
            // 50, 50 and 20, so with a 25.0 share each chunk is worth about 8.33.
            Double accountPercent = percentOfDataset / sp_accountlist.size();

            // Entities come from the request, not from the dataset's members; checkReqeustEntry
            // already rejects an empty list, so this branch only adds the share and moves on.
            List<String> entList = requestEntry.getEntityNumbers();
            if (entList==null || entList.size()==0){
                percent += percentOfDataset;
                saveExecuteLog(percent.intValue()+"%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
                continue;
            }
            List<List<String>> sp_entList = splitList(entList, ORG_MEMBERNUM);
            // Splits each account-chunk share over entity chunks. Example: 25 entities give chunks
            // of 10, 10 and 5, so each pair is worth about 2.78, and the 9 pairs add back up to
            // 25.0.
            Double entPercent = accountPercent / sp_entList.size();

            // Runs one compute per entity chunk and account chunk pair, saving progress after each
            // so the record's msg and lasttime move while work is in progress.
            for (List<String> entspList : sp_entList) {
                for (List<String> accountlist : sp_accountlist) {
                    copyData(versionCopyEntity, modelCache, dataset, entspList, accountlist, memberMap);
                    percent += entPercent;
                    saveExecuteLog(percent.intValue()+"%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
                }
            }
        }
        // Final save marks SUCCESS; a throw anywhere earlier leaves the loop and is caught in the
        // task in beginCopy, which saves FAILED.
        saveExecuteLog(ResManager.loadKDString("版本复制成功", "VersionCopyExecutePlugin_8", "epm-eb-formplugin", new Object[0])
                , CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity,true,recordDyn,requestEntry);
        log.info("版本复制成功 耗时：{}", System.currentTimeMillis() - start);
    }

    /**
     * Builds one OLAP compute that writes source-version values into the target version for one
     * chunk of entities and accounts, limited by the requested data types, periods and trails.
     */
    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Dataset dataset, List<String> entList, List<String> accountlist, Map<String, List<String>> memberMap) {
        log.info("copydata begin");
        long start = System.currentTimeMillis();
        List<String> srcMember = new ArrayList<>();
        // Each member string is a dimension number joined to a member number by '@'. A single
        // source trail is pinned inside the source member pair rather than used as a filter.
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_1()) && versionCopyEntity.getTrial_1().size() == 1) {
            srcMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_1().get(0));
        }
        srcMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_1());

        List<String> tarMember = new ArrayList<>();
        // The target side is built the same way from trial_2 and version_2.
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() == 1) {
            tarMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_2().get(0));
        }
        tarMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_2());

        if (srcMember.isEmpty() || tarMember.isEmpty()) {
            log.warn("copy-computing-warring:" + JSONUtils.toString(versionCopyEntity));
        } else {
            ComputingCommandInfo computing = new ComputingCommandInfo();
            //实体
            computing.addFilter(SysDimensionEnum.Entity.getNumber(), entList.toArray(new String[entList.size()]));
            //科目
            computing.addFilter(SysDimensionEnum.Account.getNumber(), accountlist.toArray(new String[accountlist.size()]));
            //流程
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() > 1) {
                computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), versionCopyEntity.getTrial_2().toArray(new String[0]));
            } else if (CollectionUtils.isEmpty(versionCopyEntity.getTrial_2())) {
                computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), memberMap.get(SysDimensionEnum.AuditTrail.getNumber()).toArray(new String[0]));
            }
            //数据类型
            computing.addFilter(SysDimensionEnum.DataType.getNumber(), versionCopyEntity.getDataType().toArray(new String[0]));
            //期间
            computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), versionCopyEntity.getPeriod().toArray(new String[0]));

            // The left side lists the target members and the right side reads value('...') at the
            // source members. Example: source trail T and version V1 to target trail T and version
            // V2 give left "AuditTrail@T,Version@V2" and value('AuditTrail@T,Version@V1'), written
            // with the enum's dimension numbers.
            FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
            expr.setExpressLeft(StringUtils.join(tarMember, ','));
            expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
            computing.getExpressionItems().add(expr);
            // The compute runs on the money measure, with the data type dimension as its main
            // dimension.
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
            ShrekIdCodeUtils.setTraceInfo(computing, null);
            log.info("copy-computing-data:" + computing.toString());
            // The connection is opened for this model and dataset, so the same expression is
            // applied to each dataset separately.
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset), computing);
            command.executeCompute();
            log.info("copyData end time:{}", System.currentTimeMillis() - start);
        }
    }

    /**
     * Writes the run record and saves it on every call. With id 0 it first fills the fields that
     * are set only once; every call then sets status, msg, scheme fields and, when
     * isUpdateLastTime is true, the lasttime heartbeat read by checkVersionCopyRunning.
     */
    private void saveExecuteLog(String msg, String status, long id, VersionCopySchemeExecuteEntity versionCopyEntity,
                                boolean isUpdateLastTime,DynamicObject record,VersionCopyExecuteRequestEntry requestEntry){
        log.info("message:{} :Thread name :{}", msg,Thread.currentThread().getName());
        if (id ==0) {
            Long userId = UserUtils.getUserId();
            record.set("executor", userId);
            record.set("executetime", TimeServiceHelper.now());
            record.set("model", versionCopyEntity.getModelId());
            record.set("iscancel", false);
            // Source and target versions are stored only when both ids are known.
            if (versionCopyEntity.getVersion_1_id()!=null && versionCopyEntity.getVersion_2_id()!=null) {
                record.set("srcversion", versionCopyEntity.getVersion_1_id());
                record.set("tarversion", versionCopyEntity.getVersion_2_id());
            }
            //写入数据类型
            List<String> datatypeList = new ArrayList<>(16);
            List<String> periodList = new ArrayList<>(16);
            DynamicObjectCollection ent_datatype = record.getDynamicObjectCollection("ent_datatype");
            // Each entry collection is cleared before it is filled, so saving the same record
            // again does not add duplicate rows.
            ent_datatype.clear();
            fillDatatypeEntity(ent_datatype, datatypeList, SysDimensionEnum.DataType.getMemberTreemodel(), "datatype", versionCopyEntity.getDataType(), versionCopyEntity.getModelId());
            record.set("ent_datatype", ent_datatype);
            //写入期间
            DynamicObjectCollection ent_period = record.getDynamicObjectCollection("ent_period");
            ent_period.clear();
            fillDatatypeEntity(ent_period, periodList, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "period", versionCopyEntity.getPeriod(), versionCopyEntity.getModelId());
            record.set("ent_period", ent_period);

            //写入线索
            DynamicObjectCollection ent_trial = record.getDynamicObjectCollection("ent_trial");
            ent_trial.clear();
            fillTrialEntity(ent_trial, versionCopyEntity);
            record.set("ent_trial", ent_trial);

            // The summaries are cut to 1000 characters by getLimitStr.
            record.set("periodtext", getLimitStr(periodList, 1000));
            record.set("datatypetext", getLimitStr(datatypeList, 1000));
            record.set("executeparam", createParamString(versionCopyEntity));

            //拼接组织运行记录
            List<Member> members = getMemberList(requestEntry.getEntityNumbers(), versionCopyEntity.getModelId());
            // The first entity's name and number go on the header for display; every entity is
            // also written as a row of ent_entity.
            if (members != null && members.size() >0) {
                record.set("entitytext",members.get(0).getName());
                record.set("entitynum",members.get(0).getNumber());
                DynamicObjectCollection ent_entity = record.getDynamicObjectCollection("ent_entity");
                ent_entity.clear();
                fillEntityEntity(ent_entity, members);
                record.set("ent_entity", ent_entity);
            }
        }
        record.set("status", status);
        record.set("msg", msg);
        // Scheme number and name are both set to the same localized text, and schemetype marks the
        // record as a data-validation run.
        record.set("schemenum",ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice", new Object[0]));
        record.set("schemename",ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice", new Object[0]));
        record.set("businessmodel", versionCopyEntity.getBusinessModelId());
        record.set("schemetype", SchemeTypeEnum.DATA_VALIDATION.getValue());

        if (isUpdateLastTime) {
            record.set("lasttime", TimeServiceHelper.now());
        }
        // A failed save is logged and rethrown, so in the background task it ends execute and
        // reaches the catch that tries to save FAILED.
        try {
            SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
    }

    /**
     * Looks up each entity number in the model cache and keeps the results in request order; the
     * list is the same size as the input.
     */
    private List<Member> getMemberList(List<String> entityList, Long modelId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<Member> entityMembers = new ArrayList<>(entityList.size());
        for (String s : entityList) {
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), s);
            entityMembers.add(member);
        }
        log.info("getMemberList:{}",entityMembers);
        return entityMembers;
    }

    private void fillEntityEntity(DynamicObjectCollection ent_entity, List<Member> members) {
        for (Member member : members) {
            DynamicObject row = new DynamicObject(ent_entity.getDynamicObjectType());
            row.set("entity", member.getId());
            ent_entity.add(row);
        }
    }
    /**
     * Loads objects of the given entity type whose numbers are in numberList within the model,
     * adds each name to nameList and adds one row with its id under fileName. Numbers that match
     * nothing add no row; a null or empty numberList leaves both collections unchanged.
     */
    private void fillDatatypeEntity(DynamicObjectCollection ent_datatype, List<String> nameList, String entityName, String fileName, List<String> numberList, Long modelId) {
        if (numberList != null && numberList.size() > 0) {
            DynamicObject[] objectListByNumbers = getObjectListByNumbers(entityName, modelId, numberList);
            if (objectListByNumbers == null || objectListByNumbers.length == 0) {
                return;
            }
            for (DynamicObject object : objectListByNumbers) {
                nameList.add(object.getString("name"));
                DynamicObject row = new DynamicObject(ent_datatype.getDynamicObjectType());
                row.set(fileName, object.getLong("id"));
                ent_datatype.add(row);
            }
        }
    }
    /**
     * Matches by exact number within one model using an "in" filter; the result order is whatever
     * the query returns, not the order of the input list.
     */
    private DynamicObject[] getObjectListByNumbers(String entityName, Long modelId, List<String> numbers) {
        String selectFiles = "id,number,longnumber";
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and(new QFilter("number","in",numbers));
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selectFiles, qFilter.toArray());
        return load;
    }
    private void fillTrialEntity(DynamicObjectCollection ent_trial, VersionCopySchemeExecuteEntity executeEntity) {
        // Trail rows are written only when both source and target id lists are present; source
        // rows get "0" and target rows get "1" in the source field.
        if (CollectionUtils.isEmpty(executeEntity.getTrial_1_ids()) || CollectionUtils.isEmpty(executeEntity.getTrial_2_ids())){
            return;
        }
        for (Long id :executeEntity.getTrial_1_ids()){
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", id);
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (Long id :executeEntity.getTrial_2_ids()) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", id);
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    /**
     * For each dataset, maps dimension number to the member numbers to use, with a LinkedHashMap
     * keeping the dataset's dimension order. Only data type, period, version, audit trail, account
     * and entity get entries; isSrcVision chooses version_1 and trial_1 over version_2 and
     * trial_2, and execute passes true.
     */
    private Map<Long, Map<String, List<String>>> getDatasetDimAndMem(Long[] datasetIds, IModelCacheHelper modelCache,
                                                                     VersionCopySchemeExecuteEntity versionCopyEntity, boolean isSrcVision) {
        Map<Long, Map<String, List<String>>> map = new HashMap<>(16);
        for (Long datasetId : datasetIds) {
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            Map<String, List<String>> dimMap = new LinkedHashMap<>();
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    dimMap.put(dimension.getNumber(), versionCopyEntity.getDataType());
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    dimMap.put(dimension.getNumber(), versionCopyEntity.getPeriod());
                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    List<String> versions = new ArrayList<>(16);
                    if (isSrcVision) {
                        versions.add(versionCopyEntity.getVersion_1());
                    } else {
                        versions.add(versionCopyEntity.getVersion_2());
                    }
                    dimMap.put(dimension.getNumber(), versions);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    if (isSrcVision) {
                        dimMap.put(dimension.getNumber(), versionCopyEntity.getTrial_1());
                    } else {
                        dimMap.put(dimension.getNumber(), versionCopyEntity.getTrial_2());
                    }


                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    // Accounts are taken from the members tied to this dataset, while entities
                    // below come from the view bound to the dataset for that dimension.
                    List<Member> allMembers = dimension.getAllMembersByDataSetId(datasetId);
                    List<String> list = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMap.put(dimension.getNumber(), list);

                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    Long viewId = modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                    List<Member> allMembers = dimension.getAllMembers(viewId);
                    List<String> list = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMap.put(dimension.getNumber(), list);
                }
            }
            map.put(datasetId, dimMap);
        }
        return map;
    }

    /**
     * Checks fields in a fixed order and returns the first failure; null means the request passed.
     * Source and target versions must differ, which is compared only after both are known to be
     * non-empty.
     */
    private ApiResult checkReqeustEntry(VersionCopyExecuteRequestEntry requestEntry) {
        if (StringUtils.isEmpty(requestEntry.getModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "VersionCopyApiServiceImpl_0", "epm-eb-mservice", new Object[0]));
        }                 if (StringUtils.isEmpty(requestEntry.getBusinessModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的业务模型编码为空,请检查。", "VersionCopyApiServiceImpl_1", "epm-eb-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(requestEntry.getSrcVersion())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的源版本编码为空,请检查。", "VersionCopyApiServiceImpl_2", "epm-eb-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(requestEntry.getTargetVersion())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的目标版本编码为空,请检查。", "VersionCopyApiServiceImpl_3", "epm-eb-mservice", new Object[0]));
        }
        if (requestEntry.getDatatypeNumbers() == null || requestEntry.getDatatypeNumbers().size() ==0) {
            return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice", new Object[0]));
        }
        if (requestEntry.getEntityNumbers() == null || requestEntry.getEntityNumbers().size() ==0) {
            return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice", new Object[0]));
        }
        if (requestEntry.getPriodNumbers() == null || requestEntry.getPriodNumbers().size() == 0) {
            return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice", new Object[0]));
        }
        if (requestEntry.getSrcVersion().equals(requestEntry.getTargetVersion())) {
            return EBApiResult.fail(ResManager.loadKDString("原版本和目标版本编码相同,请检查。", "VersionCopyApiServiceImpl_7", "epm-eb-mservice", new Object[0]));
        }
        return null;
    }

    /**
     * Only rejects a null or empty map; field checks happen after the map is bound to the request
     * type.
     */
    private ApiResult checkReqeustEntry(Map<String, Object> params) {
        if (params==null || params.size()==0) return EBApiResult.fail(ResManager.loadKDString("参数为空,请检查","VersionCopyApiServiceImpl_14","epm-eb-mservice",new Object[0]));
        return null;
    }

    /**
     * Resolves codes to ids and names. The business model is read by model and number from cache,
     * and a miss returns a failure ApiResult instead of the entity.
     */
    private Object createViewsionCopyObj(VersionCopyExecuteRequestEntry requestEntry) {
        VersionCopySchemeExecuteEntity versionCopyEntity = new VersionCopySchemeExecuteEntity();
        BizModel model = CommonUtils.getModel(requestEntry.getModelNumber());
        Long modelId = model.getId();
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and(new QFilter("number","=",requestEntry.getBusinessModelNumber()));
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",qFilter.toArray());
        if (businessModel==null){
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice", new Object[0]));
        }

        IModelCacheHelper modelCache = model.getModelCache();
        Member srcVersion = modelCache.getMember(SysDimensionEnum.Version.getNumber(), requestEntry.getSrcVersion());
        Member tarVersion = modelCache.getMember(SysDimensionEnum.Version.getNumber(), requestEntry.getTargetVersion());

        versionCopyEntity.setModelId(modelId);
        // The business model id is wrapped in a one-element list; execute compares its first
        // element with each dataset's business model.
        versionCopyEntity.setBusinessModelId(Collections.singletonList(businessModel.getLong("id")));
        versionCopyEntity.setVersion_1(requestEntry.getSrcVersion());
        versionCopyEntity.setVersionName_1(srcVersion.getName());
        versionCopyEntity.setVersion_1_id(srcVersion.getId());
        versionCopyEntity.setVersion_2(requestEntry.getTargetVersion());
        versionCopyEntity.setVersionName_2(tarVersion.getName());
        versionCopyEntity.setVersion_2_id(tarVersion.getId());
        versionCopyEntity.setDataType(requestEntry.getDatatypeNumbers());
        versionCopyEntity.setPeriod(requestEntry.getPriodNumbers());
        // The same trail members are assigned to both source and target, so trial_1 and trial_2
        // always match here; copyData then either pins the one trail on both sides or filters over
        // all of them.
        List<Member> trailLeafNode = getTrailLeafNode(modelId);
        if (trailLeafNode!=null && trailLeafNode.size() > 0){
            List<String> numberlist = trailLeafNode.stream().map(x -> x.getNumber()).collect(Collectors.toList());
            versionCopyEntity.setTrial_1(numberlist);
            versionCopyEntity.setTrial_2(numberlist);
            List<String> namelist = trailLeafNode.stream().map(x -> x.getName()).collect(Collectors.toList());
            versionCopyEntity.setTrialName_1(namelist);
            versionCopyEntity.setTrialName_2(namelist);
            List<Long> idList = trailLeafNode.stream().map(x -> x.getId()).collect(Collectors.toList());
            versionCopyEntity.setTrial_1_ids(idList);
            versionCopyEntity.setTrial_2_ids(idList);
        }
        log.info("versioinCopyEntity:{}",versionCopyEntity);
        return versionCopyEntity;
    }

    /**
     * Checks only the newest record of the model by executetime. It returns true while that record
     * is EXECUTING and its lasttime is under HEART_RATE seconds old. An EXECUTING record with no
     * lasttime or an older heartbeat is marked FAILED and false is returned. Example: lasttime
     * 1500 s ago exceeds 1200, so it is marked as timed out.
     */
    private boolean checkVersionCopyRunning(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry) {
        DynamicObjectCollection ds =QueryServiceHelper.query("query_top1","eb_versioncopyrecord",
                "id,lasttime,status",
                new QFilter[]{new QFilter("model","=",versionCopyEntity.getModelId())},
                "executetime desc",1);
        if (ds!=null && ds.size()>0){
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                Date now = TimeServiceHelper.now();
                if (d.getDate("lasttime")==null){
                    Long id = d.getLong("id");
                    // Saving with the loaded record's non-zero id updates only status and message
                    // fields on that row.
                    saveExecuteLog(ResManager.loadKDString("版本复制执行失败:最后执行时间为空", "VersionCopyExecutePlugin_19", "epm-eb-formplugin", new Object[0])
                            , CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity,true,d,requestEntry);
                    return false;
                }

                Date begin = d.getDate("lasttime");
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                }
                Long id = d.getLong("id");
                saveExecuteLog(ResManager.loadKDString("版本复制执行失败:执行超时", "VersionCopyExecutePlugin_20", "epm-eb-formplugin", new Object[0])
                        , CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity,true,d,requestEntry);
            }
        }
        return false;
    }


    /**
     * Cuts list into consecutive copies of at most L elements, keeping order. Example: 120 items
     * with L 50 give [0,50), [50,100), [100,120). A null or empty list gives an empty result.
     */
    private <T> List<List<T>> splitList(List<T> list, int L) {
        List<List<T>> parts = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(list)) {
            int N = list.size();
            for (int i = 0; i < N; i += L) {
                // Each part is copied into a new ArrayList, so later changes to the source list do
                // not show through a subList view.
                parts.add(new ArrayList<>(list.subList(i, Math.min(N, i + L))));
            }
        }
        return parts;
    }

    /**
     * Goes over every dataset and, where it has the audit-trail dimension, reads that dimension's
     * members through its view. Each match replaces the list, so the result comes from the last
     * dataset that has the dimension, or is empty if none does.
     */
    private List<Member> getTrailLeafNode(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        List<Member> members = new ArrayList<>();
        for (Long datasetId : datasetIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim : dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCache.getMembers(dim.getViewId(), number);
                    members = dimMembers.stream().collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * Joins with commas and cuts to limit characters. Example: with limit 1000 a 1200-character
     * string keeps its first 997 characters and gets a localized "..." appended; a limit below 3
     * or null is logged and the full string is returned.
     */
    private String getLimitStr(List<String> list, Integer limit) {
        if (list == null || list.size() == 0) return "";
        String str = String.join(",", list);
        if (limit == null || limit < 3) {
            log.warn("limit is :{}", limit);
            return str;
        }
        if (str.length() > limit) {
            String substring = str.substring(0, limit - 3);
            return substring + ResManager.loadKDString("...", "", "epm-eb-formplugin", new Object[0]);
        }
        return str;
    }
    /**
     * Builds one localized line naming source and target versions and trails, cut to at most 2000
     * characters for the executeparam field; it expects the trail name lists to be set, as
     * String.join needs them.
     */
    private String createParamString(VersionCopySchemeExecuteEntity versionCopyEntity) {
        StringBuilder s = new StringBuilder();
        String version_1 = versionCopyEntity.getVersionName_1();
        String version_2 = versionCopyEntity.getVersionName_2();
        List<String> trial_1 = versionCopyEntity.getTrialName_1();
        List<String> trial_2 = versionCopyEntity.getTrialName_2();
        s.append(ResManager.loadResFormat("源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]",
                "VersionCopyExecutePlugin_13", "epm-eb-formplugin", new Object[]{version_1, version_2, String.join(",", trial_1), String.join(",", trial_2)}));
        String str = s.toString();
        return str.length() > 2000 ? str.substring(0, 2000) : str;
    }
}
