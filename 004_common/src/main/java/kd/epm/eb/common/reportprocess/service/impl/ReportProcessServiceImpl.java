/*
 * Reads, creates, deletes and updates report process records in the t_eb_reportprocess table,
 * which is also reached as the eb_reportprocess entity. Each record is keyed by model, template,
 * entity, period, data type and version. Reads use raw SQL on the "epm" route or ORM queries, and
 * each row becomes a ReportProcess. Several list overloads feed the BaseRptProcessRequest
 * overload, which queries and then keeps only the requested template/entity pairs. Writes run SQL
 * built by ReportProcess. Batches over 200000 rows are split into parallel chunks and awaited with
 * a latch. Status updates skip central approve bills, and the list form clears the entity cache
 * afterwards.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 报表处理
 *
 */
public class ReportProcessServiceImpl implements IReportProcessService {

    private static final Log log = LogFactory.getLog(ReportProcessServiceImpl.class);
    /**
     * The class holds no per-call state in instance fields, so this one eagerly built instance is
     * shared by all callers.
     */
    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private ReportProcessServiceImpl() {

    }

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Exact lookup on all six key columns. Only the first matching row is converted, and null is
     * returned when no row matches.
     */
    @Override
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                        "where fmodel = ? and ftemplate = ? and fentity = ? and fperiod = ? and fdatatype = ? and fversion = ?",
                modelId, templateId, entityId, periodId, dataTypeId, versionId
        );
        try (DataSet ds = DB.queryDataSet("querySingleReportProcess", DBRoute.of("epm"), sqlBuilder)) {

            // The null check covers a missing DataSet as well as an empty one; either case falls
            // through to return null.
            if (ds != null && ds.hasNext()) {
                Row next = ds.next();
                return ReportProcess.createProcessFromDataSetRow(next);

            }
        }
        return null;
    }


    /**
     * Unlike the SQL readers, this goes through the eb_reportprocess entity and maps each object
     * with the V2 DynamicObject factory. The list is pre-sized to the id count, but it holds only
     * the ids that were found.
     */
    public List<ReportProcess> getReportProcess(Collection<Long> reportProcessIds) {
        List<ReportProcess> reportProcessList = Lists.newArrayListWithExpectedSize(reportProcessIds.size());

        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                new QFBuilder("id", "in", reportProcessIds).toArrays());
        for (DynamicObject doj : dojs) {
            reportProcessList.add(ReportProcess.createProcessFromDynamicObjectV2(doj));
        }

        return reportProcessList;
    }


    /**
     * Returns every record of the model, in the order the database returns them, with no other
     * filter.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = this.queryProcessByModel(modelId);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
        return result;
    }

    /**
     * Same as the model-wide read, except that a TRUE flag drops records that were never edited
     * (see the two-argument queryProcessByModel).
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Boolean excludeNotEditedBoolean) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = this.queryProcessByModel(modelId,excludeNotEditedBoolean);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
        return result;
    }

    /**
     * The model, period, data type and version are always bound. An entity or template filter is
     * added only when its set is non-empty, so a null or empty set means "all entities" or "all
     * templates".
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId,
                                                    Long dataTypeId, Long versionId,
                                                    Set<Long> entityIdSet, Set<Long> templateIdSet) {
        List<ReportProcess> result = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                        "where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ",
                modelId, periodId, dataTypeId, versionId
        );
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            // A one-element set is bound as a plain equality, and a larger set becomes an IN list.
            // For example, {42} gives "fentity = ?", while {42, 43} gives "fentity in (...)".
            if (entityIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(entityIdSet);
                sqlBuilder.append(" and fentity = ?", temp.get(0));
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                sqlBuilder.append(" and ftemplate = ?", temp.get(0));
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            }
        }

        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            // hasNext is called here only for the log message, before the loop reads the rows.
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" + sqlBuilder.toString() + "," + dataSet.hasNext());
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                result.add(ReportProcess.createProcessFromDataSetRow(next));
            }
        }

        return result;
    }

    /**
     * Loads the whole model and keeps the rows whose pdvStr is in the list. The list is searched
     * linearly for each row, so cost grows with rows times list size.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, List<String> pdvStrSet) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = this.queryProcessByModel(modelId);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            ReportProcess processFromDataSetRow = ReportProcess.createProcessFromDataSetRow(next);
            String pdvStr = processFromDataSetRow.getPdvStr();
            if (!pdvStrSet.contains(pdvStr)) {
                continue;
            }
            result.add(processFromDataSetRow);
        }
        return result;
    }

    /**
     * Ids are queried in chunks of 100000 to keep each IN list bounded. For example, 250000 ids
     * run as three queries of 100000, 100000 and 50000, and all results go into one list.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Set<Long> reportProcessIdSet) {
        List<List<Long>> partitionReportProcessIdListList = ListUtils.partition(new ArrayList<>(reportProcessIdSet), 100000);
        List<ReportProcess> result = new ArrayList<>(reportProcessIdSet.size());
        for (List<Long> reportProcessIdLongList : partitionReportProcessIdListList) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess "
                            + "where "
            );
            sqlBuilder.appendIn(" fid", reportProcessIdLongList.toArray());
            queryReportProcess(sqlBuilder, result);
        }
        return result;
    }

    /**
     * Appends the rows into the caller's list rather than returning a new one, so the chunks of
     * the id-set overload collect into a single result.
     */
    private void queryReportProcess(SqlBuilder sqlBuilder, List<ReportProcess> result) {
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
    }

    /**
     * Builds the cross product of entities and templates as template/entity pairs. For example, 2
     * entities and 3 templates give 6 pairs. These are wrapped in a request and handed to the
     * request-list overload, which filters by those pairs.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityViewId, Set<Long> entityIdSet, Set<Long> templateIdSet,
                                                    Long periodId, Long dataTypeId, Long versionId) {
        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, entityViewId, periodId, dataTypeId, versionId, templateEntityDtoList);
        return getReportProcessList(baseRptProcessRequest.toList());
    }

    /**
     * An empty or null request list gives an empty list. Otherwise the matching records are
     * enriched in place by ReportProcess.addOtherMessage before they are returned.
     */
    @Override
    public List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> queryRptProcessRequests) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return result;
        }

        result = getReportProcessList(queryRptProcessRequests);
        log.info("getReportProcessListWithOtherMsg submit task:" + result.size());
        ReportProcess.addOtherMessage(result);
        return result;
    }

    /**
     * The select pulls referenced fields such as template number and name, entity name, submitter
     * name and approve bill number. Each result object is converted with the
     * createProcessFromDataSetRow overload that takes the query's DynamicObject.
     */
    public  List<ReportProcess>  getReportProcessDynamicList(QFilter qFilter){
        List<ReportProcess> result = new ArrayList<>(16);
        String selectFields="id, template.id, template.number, template.isReadOnly,template.name, entity.id, entity.number, entity.name, version.id, datatype.id, period.id, status, model.id, submitdate, submituser.id, submituser.name, submitentity.id, submitentity.name, creater.id, createdate, modifier.id, modifydate, approvebill.id, approvebill.billno";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_reportprocess",
                selectFields,
                new QFilter[]{qFilter}
        );


        dynamicObjectCollection.forEach(e->{
            result.add(ReportProcess.createProcessFromDataSetRow(e));
        });

        return result;
    }

    /**
     * A model-wide read followed by the same enrichment step as the public WithOtherMsg method.
     */
    private List<ReportProcess> getReportProcessListWithOtherMsg(Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = this.queryProcessByModel(modelId);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
        ReportProcess.addOtherMessage(result);
        return result;
    }

    /**
     * All requests are assumed to share one model, because the model id is read only from the
     * first request. The pdvStr of every request is gathered before the query is chosen.
     */
    @Override
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> queryRptProcessRequests) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return result;
        }
        Long modelId = queryRptProcessRequests.get(0).getModelId();
        List<ReportProcess> processList = null;
        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest queryRptProcessRequest : queryRptProcessRequests) {
            pdvStrSet.add(queryRptProcessRequest.getPdvStr());
        }
        // With exactly one request, a narrow SQL query on its period, data type and version is
        // used. A single request with no template/entity pairs gives an empty list at once.
        if (queryRptProcessRequests.size() == 1) {
            BaseRptProcessRequest baseRptProcessRequest = queryRptProcessRequests.get(0);
            if (CollectionUtils.isEmpty(baseRptProcessRequest.getTemplateEntityDtoList())) {
                return result;
            }
            Set<Long> entityIdSet = baseRptProcessRequest.getEntityIdSet();
            Set<Long> templateIdSet = baseRptProcessRequest.getTemplateIdSet();
            log.info("getReportProcessListWithOtherMsg start getReportProcessList1");
            processList = this.getReportProcessList(modelId, baseRptProcessRequest.getPeriodId(), baseRptProcessRequest.getDataTypeId(), baseRptProcessRequest.getVersionId(), entityIdSet, templateIdSet);
        } else {
            // With several requests, the whole model is loaded and narrowed by the collected
            // pdvStr values, then narrowed again below by template and entity.
            processList = this.getReportProcessList(modelId, new ArrayList(pdvStrSet));
        }
        log.info("getReportProcessListWithOtherMsg start getReportProcessList2:" + processList.size());
        // The template-to-entity maps of all requests are merged. When two requests name the same
        // template, their entity sets are joined.
        Map<Long, Set<Long>> templateEntityMap = new HashMap<>(16);
        for (BaseRptProcessRequest queryRptProcessRequest : queryRptProcessRequests) {
            for (Map.Entry<Long, Set<Long>> templateEntry : queryRptProcessRequest.getTemplateEntityMap().entrySet()) {
                templateEntityMap.computeIfAbsent(templateEntry.getKey(), k -> new HashSet<>(16)).addAll(templateEntry.getValue());
            }
        }
        // A row is kept only if its template is in the merged map and its entity is in that
        // template's set. For example, with map {T1: {E1}}, a row (T1, E2) is dropped and a row
        // (T2, E1) is dropped. The map can be empty only when the request list is longer than one
        // and every request has no pairs; then all rows are kept.
        for (ReportProcess reportProcess : processList) {
            //拿到全局的记录
            if (templateEntityMap.isEmpty()) {
                result.add(reportProcess);
                continue;
            }
            //如果为局部场景，判断当前的模板和组织是否符合数据
            Set<Long> entityIds = templateEntityMap.get(reportProcess.getTemplateId());
            if (CollectionUtils.isEmpty(entityIds)) {
                continue;
            }

            if (!entityIds.contains(reportProcess.getEntityId())) {
                continue;
            }
            result.add(reportProcess);
        }
        log.info("getReportProcessListWithOtherMsg start getReportProcessList3:" + result.size());
        return result;
    }


    /**
     * Returns every record of one entity in the model, across all templates, periods, data types
     * and versions.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        List<ReportProcess> result = new ArrayList<>(16);
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ? and fentity = ?";
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId, entityId);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
        return result;
    }

    /**
     * 查询模型下指定主体的流程记录，模型或主体为空时返回空列表
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        // Guard clause: this returns the shared immutable empty list, so callers must not add to
        // the result in this case.
        if (IDUtils.isNull(modelId) || entityIdSet == null || entityIdSet.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReportProcess> result = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ?", modelId);
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next));
        }
        return result;
    }

    /**
     * Returns an open DataSet that the callers iterate themselves; the model id is the only
     * filter.
     */
    private DataSet queryProcessByModel(Long modelId) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ?";
        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId);
    }

    private DataSet queryProcessByModel(Long modelId,Boolean excludeNotEditedBoolean) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ?";
        // Only Boolean.TRUE applies the extra filter; null and FALSE behave like the one-argument
        // query. The filter removes status '0' and rows whose modifier is 0 or null.
        if(Boolean.TRUE.equals(excludeNotEditedBoolean))
        {sql = sql+ " and fstatus != '0' and fmodifier != 0 and fmodifier is not null";}

        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId);
    }

    /**
     * Builds new ReportProcess objects in memory only; nothing is written here. Saving them is a
     * separate step through saveReportProcess.
     */
    @Override
    public List<ReportProcess> createReportProcessList(BaseRptProcessRequest saveRptProcessRequest) {
        List<ReportProcess> reportProcesses = new ArrayList<>(16);
        Long modelId = saveRptProcessRequest.getModelId();
        Long periodId = saveRptProcessRequest.getPeriodId();
        Long versionId = saveRptProcessRequest.getVersionId();
        Long dataTypeId = saveRptProcessRequest.getDataTypeId();
        Long entityViewId = saveRptProcessRequest.getEntityViewId();

        Set<String> reportProcessSet = new HashSet<>(16);
        Map<Long, Set<Long>> templateEntityMap = saveRptProcessRequest.getTemplateEntityMap();
        int count = 0;
        for (Set<Long> e : templateEntityMap.values()) {
            count += e.size();
        }
        // The number of ids pre-allocated is the total size of the entity sets. For example, {T1:
        // {E1, E2}, T2: {E1}} gives 3 ids. The index i moves only when an object is built, so
        // filtered-out members use no id.
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;
        IModelCacheHelper modelCacheHelper = saveRptProcessRequest.getModelCacheHelper();
        for (Map.Entry<Long, Set<Long>> entry : templateEntityMap.entrySet()) {
            Long templateId = entry.getKey();
            Set<Long> entityIdSet = entry.getValue();
            // Candidates come from the entity members of the request's entity view, not from the
            // request's id sets directly. So an id in the set that is not a member of that view
            // produces no record.
            List<Member> members = modelCacheHelper.getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
            for (Member entity : members) {
                if (!entityIdSet.contains(entity.getId())) {
                    continue;
                }
                // A disabled entity is kept only when the request allows disabled entities.
                // Entities whose number ends in "offsetentry" are always skipped.
                if (!saveRptProcessRequest.isHasDisableEntity() && entity.isDisable()) {
                    continue;
                }
                if (entity.getNumber().endsWith("offsetentry")){
                    continue;
                }
                // The id is taken before the duplicate check, so a duplicate combination still
                // uses one id. The first object for each combination is the one kept.
                ReportProcess reportProcess = new ReportProcess(ids[i++], modelId, entityViewId, templateId, entity.getId(), periodId, dataTypeId, versionId);
                //理论上每一次插入是不会重复的，使用set去重
                if (reportProcessSet.contains(reportProcess.getReportProcessCombination())) {
                    continue;
                }
                reportProcessSet.add(reportProcess.getReportProcessCombination());

                reportProcesses.add(reportProcess);
            }

        }

        return reportProcesses;
    }

    /**
     * Keys each record by its combination string. If two records share a combination, the later
     * one in the list replaces the earlier one.
     */
    @Override
    public Map<String, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses) {
        Map<String, ReportProcess> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportProcesses)) {
            return result;
        }
        for (ReportProcess reportProcess : reportProcesses) {
            result.put(reportProcess.getReportProcessCombination(), reportProcess);
        }
        return result;
    }

    @Override
    public void deleteReportProcess(Set<Long> reportProcessIdSet) {
        List<Set<Long>> parts = new ArrayList<>(16);
        // Sets of more than 200000 ids are split into parts of 200000. For example, 450000 ids
        // give parts of 200000, 200000 and 50000, and each part becomes one delete statement.
        if (reportProcessIdSet.size() > 200000) {
            int a = 0;
            Set<Long> part = new HashSet<>(16);
            parts.add(part);
            for (Long aLong : reportProcessIdSet) {
                if (a < 200000) {
                    part.add(aLong);
                } else {
                    a = 0;
                    part = new HashSet<>(16);
                    part.add(aLong);
                    parts.add(part);
                }
                a++;
            }
            // One latch count per part. The calling thread blocks until every part's task has
            // counted down.
            CountDownLatch countDownLatch = new CountDownLatch(parts.size());
            // A new executor is created for each large delete, with 3 core threads, a maximum of
            // the processor count plus one, and an unbounded queue.
            EBThreadPoolExecutor ebThreadPoolExecutor = new EBThreadPoolExecutor(3, Runtime.getRuntime().availableProcessors() + 1, 30L, TimeUnit.SECONDS, new LinkedBlockingDeque());
            for (Set<Long> longs : parts) {
                ebThreadPoolExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SqlBuilder deleteSql = ReportProcess.getDeleteSql(longs);
                            executeBatchDeleteSql(deleteSql);
                        } finally {
                            // countDown runs in finally, so a delete that throws still counts
                            // down.
                            countDownLatch.countDown();
                        }
                    }
                });
            }
            try {
                // If the wait is interrupted, the method returns without waiting for the remaining
                // parts.
                countDownLatch.await();
            } catch (InterruptedException ignored) {
            }
        } else {
            // At or below 200000 ids, a single delete statement runs on the calling thread.
            SqlBuilder deleteSql = ReportProcess.getDeleteSql(reportProcessIdSet);
            this.executeBatchDeleteSql(deleteSql);
        }

    }

    private void executeBatchDeleteSql(SqlBuilder deleteSql) {

        DB.execute(DBRoute.of("epm"), deleteSql);
    }

    /**
     * Each Object[] is one row of parameters for the insert SQL from ReportProcess.getInsertSql.
     * The row order must match that statement's placeholders.
     */
    @Override
    public void saveReportProcess(List<Object[]> insertParams) {
        StringBuilder sqlBuilder = ReportProcess.getInsertSql();
        List<List<Object[]>> parts = new ArrayList<>(16);
        // Uses the same 200000-row split as deleteReportProcess. For example, 400001 rows give
        // parts of 200000, 200000 and 1.
        if (insertParams.size() > 200000) {
            int a = 0;
            List<Object[]> part = new ArrayList<>(16);
            parts.add(part);
            for (Object[] insertParam : insertParams) {
                if (a < 200000) {
                    part.add(insertParam);
                } else {
                    a = 0;
                    part = new ArrayList<>(16);
                    part.add(insertParam);
                    parts.add(part);
                }
                a++;
            }
            // The latch counts parts. Each batch counts down in finally, in the same way as the
            // delete path.
            CountDownLatch countDownLatch = new CountDownLatch(parts.size());
            for (List<Object[]> objects : parts) {
                // The parts run on the shared common pool. They all read the same StringBuilder,
                // and each only calls toString on it.
                EpmThreadPools.CommPools.submit(() -> {
                    try {
                        this.executeBatchInsertSql(sqlBuilder, objects);
                    } finally {
                        countDownLatch.countDown();
                    }
                    return "";
                });
            }
            try {
                // An interrupted wait is logged, and the method then returns without waiting for
                // the unfinished parts.
                countDownLatch.await();
            } catch (InterruptedException e) {
                log.error(e);
            }
        } else {
            // Small batches run as one executeBatch on the calling thread.
            this.executeBatchInsertSql(sqlBuilder, insertParams);
        }

    }

    private void executeBatchInsertSql(StringBuilder sqlBuilder, List<Object[]> insertParams) {

        DB.executeBatch(DBRoute.of("epm"), sqlBuilder.toString(), insertParams);
    }

    /**
     * Each Object[] must match the placeholders of ReportProcess.getUpdateSql. The rows are sent
     * as one batch with no splitting.
     */
    @Override
    public void updateReportProcess(List<Object[]> updateParams) {

        DB.executeBatch(DBRoute.of("epm"), ReportProcess.getUpdateSql(), updateParams);
    }

    /**
     * Nothing is executed when the request has no status SQL or when its approve bill is a central
     * approve bill. This single-request form does not clear the entity cache.
     */
    @Override
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
        SqlBuilder updateStatusSql = updateRptProcessStatusRequest.getUpdateStatusSql();
        if (updateStatusSql == null) {
            return;
        }
        if(ApproveBillHelper.isCentralApproveBill(updateRptProcessStatusRequest.getApproveBillId())){
            return;
        }
        DB.execute(DBRoute.of("epm"), updateStatusSql);
    }

    /**
     * Each request is checked on its own: central approve bills and requests without status SQL
     * are skipped. Every other statement runs one by one on the "epm" route.
     */
    @Override
    public void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        if (CollectionUtils.isEmpty(updateRptProcessStatusRequestList)) {
            return;
        }
        boolean hasUp = false;
        for (UpdateRptProcessStatusRequest updateRptProcessStatusRequest : updateRptProcessStatusRequestList) {
            if(ApproveBillHelper.isCentralApproveBill(updateRptProcessStatusRequest.getApproveBillId())){
                continue;
            }
            SqlBuilder updateStatusSql = updateRptProcessStatusRequest.getUpdateStatusSql();
            if (updateStatusSql != null) {
                hasUp = true;
                this.executeSql(updateStatusSql);
            }
        }
        // The rows were changed with direct SQL, so the cached eb_reportprocess entity data is
        // cleared. This happens only when at least one statement ran, so later ORM reads see the
        // new status.
        if (hasUp) {
            //清除缓存
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportprocess");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }

    }

    private void executeSql(SqlBuilder sql) {

        DB.execute(DBRoute.of("epm"), sql);
    }

    /**
     * Builds two indexes over the matching records. Under "entity", each entity id maps to its
     * record ids; under "template", each template id maps to its record ids.
     */
    @Override
    public Map<String, Map<Long, List<Long>>> getReportProcessEntityMap(Long modelId, Long periodId,
                                                                        Long versionId, Long dataTypeId,
                                                                        Set<Long> entityIdSet, Set<Long> templateIdSet, QFilter qFilter, String orderBy) {
        Map<String, Map<Long, List<Long>>> result = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        // Empty or null entity and template sets add no condition. A non-null extra QFilter is
        // ANDed in on top.
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            filter.and("entity", "in", entityIdSet);
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            filter.and("template", "in", templateIdSet);
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }

        DataSet dataSet = ORM.create().queryDataSet("getReportProcessListByPage", "eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", filter.toArray(), orderBy);
        // With no rows, neither the "entity" key nor the "template" key is created, so callers get
        // an empty map.
        if (dataSet == null) {
            return result;
        }
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long fid = next.getLong("id");
            Long fentity = next.getLong("entity");
            Long ftemplate = next.getLong("template");
            // LinkedHashMaps keep the ids in the order set by orderBy. For example, rows (p1, E1,
            // T1) and (p2, E1, T2) give entity {E1: [p1, p2]} and template {T1: [p1], T2: [p2]}.
            Map<Long, List<Long>> entity = result.computeIfAbsent("entity", t -> new LinkedHashMap<>(16));
            List<Long> longs = entity.computeIfAbsent(fentity, t -> new ArrayList<>(16));
            longs.add(fid);

            Map<Long, List<Long>> template = result.computeIfAbsent("template", t -> new LinkedHashMap<>(16));
            List<Long> longs1 = template.computeIfAbsent(ftemplate, t -> new ArrayList<>(16));
            longs1.add(fid);
        }

        return result;
    }

    /**
     * Uses the same filter rules as the entity-map query, but a one-element set is bound with "="
     * instead of "in".
     */
    @Override
    public Integer getReportProcessListRowCount(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> entityIdSet, Set<Long> templateIdSet, QFilter qFilter){
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            if (entityIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(entityIdSet);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", entityIdSet);
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", templateIdSet);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        // The count is the size of the list of matching ids fetched from the entity.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id", filter.toArray());
        return query.size();
    }

    /**
     * Looks up records for the bill's single organisation across its templates, using the bill's
     * model, view, period, data type and version. It returns only their ids.
     */
    public Set<Long> queryRefRptProcessByBill(ApproveBillSubMitDim subMitDim) {
        Set<Long> rptProcessIds = new HashSet<>(16);
        // The bill's one org id is wrapped in a set, so the cross product has one pair per
        // template.
        List<ReportProcess> reportProcessList = getReportProcessList(subMitDim.getModelId(),
                subMitDim.getViewId(),
                Sets.newHashSet(subMitDim.getOrgId()),
                subMitDim.getTempIds(),
                subMitDim.getYearPeriodId(),
                subMitDim.getDataTypeId(),
                subMitDim.getVersionId());
        reportProcessList.forEach(reportProcess -> rptProcessIds.add(reportProcess.getId()));
        return rptProcessIds;
    }
}
