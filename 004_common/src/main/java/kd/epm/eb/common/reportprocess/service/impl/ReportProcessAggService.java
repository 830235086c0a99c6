/*
 * Maintains report process records for one model: it saves, deletes and queries them through a
 * shared IReportProcessService, and builds them from scheme assignments. Records are matched by a
 * combination key laid out as model#template#entity#period#datatype#version, and approve bills,
 * task processes and template-org references are keyed the same way here. Saving runs under a
 * per-model distributed lock, compares new records with those stored for the same period, data
 * type and version, picks each status, then writes updates before inserts. Deleting counts
 * references from tasks and scheme assignments, keeps those counted below two, drops any tied to
 * an approve bill and deletes the rest by id.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * @description 上报流程聚合服务
 */
public class ReportProcessAggService {

    private final static Log log = LogFactory.getLog(ReportProcessAggService.class);

    /**
     * Created eagerly during class loading; the private constructor means every caller shares this
     * instance and its service reference.
     */
    private final static ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    private ReportProcessAggService() {

    }

    /**
     * Instance field set when INSTANCE is built, so every method here delegates to the same
     * ReportProcessServiceImpl singleton.
     */
    private final IReportProcessService reportProcessService = ReportProcessServiceImpl.getInstance();

    /**
     * 保存上报流程
     *
     * @param saveRptProcessRequests 保存上报流程请求
     */
    public void saveReportProcess(@NotNull List<BaseRptProcessRequest> saveRptProcessRequests, Long modelId) {
        // Null or empty input saves nothing and does not touch the model cache.
        if (CollectionUtils.isEmpty(saveRptProcessRequests)) {
            return;
        }
        // 从缓存获取模型元数据
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Each request is turned into records and saved on its own, so each one takes and releases
        // the model lock separately; the shared model cache is attached before
        // createReportProcessList receives the request.
        for (BaseRptProcessRequest saveRptProcessRequest : saveRptProcessRequests) {
            saveRptProcessRequest.setModelCacheHelper(modelCache);
            Long periodId = saveRptProcessRequest.getPeriodId();
            Long dataTypeId = saveRptProcessRequest.getDataTypeId();
            Long versionId = saveRptProcessRequest.getVersionId();
            List<ReportProcess> reportProcessList = reportProcessService.createReportProcessList(saveRptProcessRequest);
            // 保存上报流程
            saveReportProcessList(periodId, dataTypeId, versionId, reportProcessList, modelId);
        }
    }

    /**
     * 保存上报流程
     *
     * @param saveRptProcessRequest 保存上报流程请求
     */
    public void saveReportProcess(@NotNull BaseRptProcessRequest saveRptProcessRequest) {
        // A request without a model id is ignored silently rather than raising an error, and
        // nothing is read or written.
        Long modelId = saveRptProcessRequest.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        saveReportProcess(saveRptProcessRequest.toList(), modelId);
    }

    /**
     * 保存上报流程
     *
     * @param periodId          期间id
     * @param dataTypeId        数据类型id
     * @param versionId         版本id
     * @param reportProcessList 上报流程列表
     */
    public void saveReportProcessList(Long periodId, Long dataTypeId, Long versionId, List<ReportProcess> reportProcessList, Long modelId) {
        // An empty list returns before the lock is taken or any query runs.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }

        // 按模型加分布式锁
        try (DLock lock = DLock.create("eb/saveReportProcess/" + modelId)) {
            try {
                // When the lock cannot be obtained, the save stops with a business exception
                // asking the user to retry; at that point nothing has been read or written.
                if (!lock.tryLock()) {
                    throw new KDBizException(ResManager.loadKDString("获取分布式锁失败，请重试。", "", "epm-eb-formplugin"));
                }
                // The model cache is used here only by the ancestor lookup in getReportProcess.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // 从数据库中查询符合条件的上报流程
                List<ReportProcess> reportProcessListFromDb = reportProcessService.getReportProcessList(modelId, periodId, dataTypeId, versionId, null, null);
                // 已加入插入列表的上报流程组合键
                Set<String> rptCombinationSet = new HashSet<>(16);
                // 数据库中的上报流程组合键和对应的上报流程
                Map<String, ReportProcess> reportProcessListFromDbMap = reportProcessService.convertReportProcessListToCombinationMap(reportProcessListFromDb);
                // 需要插入数据库的上报流程
                List<Object[]> insertParams = new ArrayList<>(16);
                // 需要更新数据库的上报流程
                List<Object[]> updateParams = new ArrayList<>(16);
                // Only bills with fbillstatus B or E are read (queryAll false). An existing record
                // whose key is in this map counts as bound to a bill and is left unchanged.
                Map<String, Long> approveBillMap = getApproveBillMap(modelId, false);
                // When the model has no such bills, the ancestor walk is skipped for every record
                // and inherited status never applies.
                boolean hasApproveBill = approveBillMap.size() > 0;

                // 只读模板数据
                final Map<Object, DynamicObject> roTemplates = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isReadOnly", "=", true)});
                // Creator and time are read once, so every record inserted in this batch shares
                // the same creator and create date.
                long creater = RequestContext.get().getCurrUserId();
                Date createDate = TimeServiceHelper.now();
                for (ReportProcess reportProcess : reportProcessList) {
                    // The lookup by combination key decides between update and insert. The stored
                    // map's keys come from the service, and the approve-bill keys from
                    // getRptCombinationStr, so both must use the same format as
                    // getReportProcessCombination.
                    ReportProcess fromDbReportProcess = reportProcessListFromDbMap.get(reportProcess.getReportProcessCombination());
                    if (fromDbReportProcess != null) {
                        // 上报流程在数据库中存在且不是单据数据，只需要更新上报流程状态
                        Long approveBillId = approveBillMap.get(fromDbReportProcess.getReportProcessCombination());
                        // An existing record keeps its stored id so the update targets the same
                        // row.
                        reportProcess.setId(fromDbReportProcess.getId());
                        // A stored record already tied to a qualifying approve bill gets no update
                        // and keeps its stored status; only records without one are reconsidered.
                        if(IDUtils.isEmptyLong(approveBillId)) {
                            // The nearest ancestor organisation with a bill-bound record supplies
                            // status, bill id, submit date, submit entity and submit user. A child
                            // under an already submitted parent therefore follows the parent's
                            // state instead of being reset.
                            ReportProcess parentOrgReport = hasApproveBill ? getReportProcess(modelCacheHelper, approveBillMap, reportProcessListFromDbMap, reportProcess, reportProcess.getEntityId()) : null;
                            if(parentOrgReport != null) {
                                reportProcess.setStatus(parentOrgReport.getStatus());
                                reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                                reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                                reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                                reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
                                updateParams.add(reportProcess.getUpdateParams());
                                continue;
                            }
                            // Without an inheriting ancestor, the status is reset from the stored
                            // modifier. An edited record becomes TEMPSAVE and keeps its modifier
                            // and modify date; an untouched one becomes UNPREPARED.
                            if (IDUtils.isNotEmptyLong(fromDbReportProcess.getModifier())) {
                                reportProcess.setStatus(BgTaskStateEnum.TEMPSAVE.getNumber());
                                // 数据本身有修改时，需要记录修改人信息，否则不需要
                                reportProcess.setModifier(fromDbReportProcess.getModifier());
                                reportProcess.setModifyDate(fromDbReportProcess.getModifyDate());
                                updateParams.add(reportProcess.getUpdateParams());
                            } else {
                                reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                                updateParams.add(reportProcess.getUpdateParams());
                            }
                        }
                        // Shared exit for all existing records, whether updated or skipped, so
                        // they never reach the insert list.
                        continue;
                    } else {
                        // 上报流程在数据库中不存在，需要插入
                        if (IDUtils.isEmptyLong(reportProcess.getId())) {
                            reportProcess.setId(GlobalIdUtil.genGlobalLongId());
                        }
                        // Ancestor inheritance works as for existing records, but there is no
                        // continue here, so the read-only check below still runs and can override
                        // the inherited status.
                        ReportProcess parentOrgReport = hasApproveBill ? getReportProcess(modelCacheHelper, approveBillMap, reportProcessListFromDbMap, reportProcess, reportProcess.getEntityId()) : null;
                        if(parentOrgReport != null) {
                            reportProcess.setStatus(parentOrgReport.getStatus());
                            reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                            reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                            reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                            reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
                        }
                        // A template in the model's read-only set forces READONLY, even over an
                        // inherited status. Otherwise an empty status defaults to UNPREPARED, and
                        // an inherited one stays.
                        if (roTemplates.containsKey(reportProcess.getTemplateId())) {
                            reportProcess.setStatus(BgTaskStateEnum.READONLY.getNumber());
                        } else if(StringUtils.isEmpty(reportProcess.getStatus())) {
                            reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                        }
                        Object[] params = reportProcess.getInsertParams(creater, createDate);
                        // 批量插入前按组合键去重
                        if (rptCombinationSet.contains(reportProcess.getReportProcessCombination())) {
                            continue;
                        }
                        rptCombinationSet.add(reportProcess.getReportProcessCombination());
                        insertParams.add(params);
                    }
                }
                // Updates are written before inserts. Both lists hold parameter arrays built by
                // ReportProcess in the layout the service consumes.
                if (CollectionUtils.isNotEmpty(updateParams)) {
                    // 更新上报流程
                    reportProcessService.updateReportProcess(updateParams);
                }
                if (CollectionUtils.isNotEmpty(insertParams)) {
                    // 保存上报流程
                    reportProcessService.saveReportProcess(insertParams);
                }
            } catch (Exception e) {
                // Failures are logged and rethrown unchanged, so callers still see the original
                // exception after the finally block has released the lock.
                log.info("saveReportProcess error");
                log.error(e);
                throw e;
            } finally {
                // Unlock runs in finally on every path, including the tryLock failure above,
                // before try-with-resources closes the lock.
                lock.unlock();
            }
        }
    }

    /**
     * Walks up the entity tree of the record's entity view one parent per call. It returns the
     * first ancestor whose record, keyed by ApproveBillUtil for this record and that parent,
     * exists in the stored map and is bound to a bill. Example: entity C has parent B, and B has
     * parent A. B has no stored record, so the search recurses with B; A's record exists with a
     * bill, so A's record is returned.
     */
    private ReportProcess getReportProcess(IModelCacheHelper modelCacheHelper, Map<String, Long> approveBillMap, Map<String, ReportProcess> reportProcessListFromDbMap, ReportProcess reportProcess, Long entityId) {
        // 向上查找父级组织
        ReportProcess parentOrgReport = null;
        if (IDUtils.isNotNull(entityId)) {
            Long entityViewId = reportProcess.getEntityViewId();
            // The member is looked up in the record's own entity view, so parentage follows that
            // view's tree, not any other view.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
            if (member != null) {
                Long parentId = member.getParentId();
                if (IDUtils.isNotNull(parentId)) {
                    String combination = ApproveBillUtil.getReportProcessCombination(reportProcess, parentId);
                    parentOrgReport = reportProcessListFromDbMap.get(combination);
                    // A missing parent record, or a parent record without a bill, moves one level
                    // higher. The search ends when the member is missing or its parent fails the
                    // null check, and then returns null.
                    if(parentOrgReport == null) {
                        return getReportProcess(modelCacheHelper, approveBillMap, reportProcessListFromDbMap, reportProcess, parentId);
                    }
                    Long approveBillId = approveBillMap.get(parentOrgReport.getReportProcessCombination());
                    if(IDUtils.isEmptyLong(approveBillId)) {
                        return getReportProcess(modelCacheHelper, approveBillMap, reportProcessListFromDbMap, reportProcess, parentId);
                    }
                }
            }
        }
        return parentOrgReport;
    }


    /**
     * 更新上报流程状态
     */
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequest);
    }

    /**
     * 批量更新上报流程状态
     */
    public void updateReportProcessStatus(@NotNull List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequestList);
    }

    /**
     * 删除上报流程
     */
    public void deleteReportProcess(@NotNull BaseRptProcessRequest deleteRptProcessRequest) {
        // A single request is wrapped as a one-element list and uses the request's own model id.
        deleteReportProcess(deleteRptProcessRequest.toList(), deleteRptProcessRequest.getModelId());
    }

    /**
     * 删除上报流程
     */
    public void deleteReportProcess(@NotNull List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // 查询需要删除的上报进度
        List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(deleteRptProcessRequests);
        // 过滤掉被多处引用的上报流程
        List<ReportProcess> onlyOneQuoteReportProcessList = filterReportProcessQuote(deleteRptProcessRequests, reportProcessList, modelId);
        // 过滤掉已生成审批单的上报流程
        List<ReportProcess> notApproveBillProcessList = filterApproveBill(onlyOneQuoteReportProcessList, modelId);
        // Candidates pass two filters in order. Records referenced twice or more by tasks and
        // scheme assignments are kept. Then any record whose key appears in any approve bill of
        // the model, whatever its status, is kept. Only what remains is deleted.
        if (CollectionUtils.isEmpty(notApproveBillProcessList)) {
            return;
        }
        // 删除上报流程
        Set<Long> collect = notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        // Deletion is by id, and the set removes repeated ids.
        reportProcessService.deleteReportProcess(collect);
    }

    /**
     * The reference count starts at zero for each candidate, is raised by task references and then
     * by scheme-assignment references, and only candidates ending below two are returned. Example:
     * one task reference gives 1; scheme references that all come from the requests add 1; the
     * total of 2 keeps the record from deletion.
     */
    public List<ReportProcess> filterReportProcessQuote(List<BaseRptProcessRequest> deleteRptProcessRequestList, List<ReportProcess> wantToDeleteList, Long modelId) {
        Map<ReportProcess, Integer> wantToDeleteMap = createWantToDeleteMap(wantToDeleteList);
        // 需要删除的上报流程过滤被任务引用的
        Map<ReportProcess, Integer> filterTaskProcessList = filterQuoteFromTask(modelId, deleteRptProcessRequestList, wantToDeleteMap);
        // 需要删除的上报流程过滤被方案分配引用的
        Map<ReportProcess, Integer> filterAssignProcessList = filterQuoteFromSchemeAssign(modelId, deleteRptProcessRequestList, filterTaskProcessList);
        // 仅被一个填报体现引用的上报流程
        List<ReportProcess> result = createProcessListFromMap(filterAssignProcessList);
        if(CollectionUtils.isEmpty(result)) {
            return result;
        }

        return result;
    }

    /**
     * ReportProcess objects are map keys, so whether two candidates merge depends on ReportProcess
     * equals and hashCode.
     */
    private Map<ReportProcess, Integer> createWantToDeleteMap(List<ReportProcess> wantToDeleteList) {
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        wantToDeleteList.forEach(e -> result.put(e, 0));
        return result;
    }

    /**
     * The threshold is strict: a count of 0 or 1 qualifies for deletion, and 2 or more excludes
     * the record.
     */
    private List<ReportProcess> createProcessListFromMap(Map<ReportProcess, Integer> map) {
        List<ReportProcess> result = new ArrayList<>(16);
        map.forEach((k,v) -> {
            if (v < 2) {
                result.add(k);
            }
        });
        return result;
    }

    /**
     * Uses every approve bill of the model regardless of status (queryAll true), unlike the save
     * path, which reads only status B or E.
     */
    public List<ReportProcess> filterApproveBill(List<ReportProcess> wantToDeleteList, Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        Map<String, Long> approveBillMap = getApproveBillMap(modelId, true);
        for (ReportProcess reportProcess : wantToDeleteList) {
            String reportProcessCombination = reportProcess.getReportProcessCombination();
            if (approveBillMap.size() > 0 && approveBillMap.containsKey(reportProcessCombination)) {
                continue;
            } else {
                result.add(reportProcess);
            }
        }
        return result;
    }

    /**
     * Builds a map from combination key to bill id by joining bills with their entries, so each
     * entry's template yields its own key. When two rows produce the same key, the row read last
     * wins.
     */
    private Map<String, Long> getApproveBillMap(Long modelId, boolean queryAll) {
        // 一次性读取模型下的审批单
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid, b.ftempid from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fmodelid = ?";
        // With queryAll false, the query is narrowed to fbillstatus B or E; both variants bind
        // only the model id.
        if(!queryAll) {
            sql = "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid, b.ftempid from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and (fbillstatus = 'B' or fbillstatus = 'E') and a.fmodelid = ?";
        }
        sqlBuilder.append(sql, modelId);
        Map<String, Long> approveBillMap = new HashMap<>(16);
        // The query runs on the epm route, and try-with-resources closes the DataSet even if key
        // building fails.
        try(DataSet dataSet = DB.queryDataSet("getAllApproveBill", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long _fid = next.getLong("fid");
                Long fdimperiodnew = next.getLong("fdimperiodnew");
                Long fdimdatatype = next.getLong("fdimdatatype");
                Long fdimversionnew = next.getLong("fdimversionnew");
                Long feborgid = next.getLong("feborgid");
                Long ftempid = next.getLong("ftempid");
                // The organisation column fills the entity slot. Example: model 1, template 2,
                // organisation 3, period 4, data type 5 and version 6 give the key 1#2#3#4#5#6.
                String rptCombinationStr = getRptCombinationStr(modelId, ftempid, feborgid, fdimperiodnew, fdimdatatype, fdimversionnew);
                approveBillMap.put(rptCombinationStr, _fid);
            }
        }
        return approveBillMap;
    }

    /**
     * String concatenation renders a null part as the text null, so a row with a missing id still
     * gets a key.
     */
    private String getRptCombinationStr(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        return  modelId + "#" + templateId + "#" + entityId
                + "#" + periodId
                + "#" + dataTypeId
                + "#" + versionId;
    }

    /**
     * Adds scheme-assignment references. It picks the model's assignments whose
     * year#datatype#version matches a request, expands each template-org row of those schemes into
     * entities through the scheme's org view and range, and maps every resulting key to the
     * template-org ids covering it. Example: template 7 and organisation 10, whose range
     * MemberHelper expands to 10 and 11, under group 1#2#3 in model 5, give keys 5#7#10#1#2#3 and
     * 5#7#11#1#2#3.
     */
    private Map<ReportProcess, Integer> filterQuoteFromSchemeAssign(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests, Map<ReportProcess, Integer> wantToDeleteList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        // Empty input returns a new empty map, not the input map.
        if(wantToDeleteList.isEmpty()) {
            return result;
        }

        // 查询需要处理的方案
        List<DynamicObject> schemeAssignList = getSchemeAssignList(modelId, deleteRptProcessRequests);
        // Without matching assignments the counts pass through unchanged.
        if(CollectionUtils.isEmpty(schemeAssignList)) {
            return wantToDeleteList;
        }
        // 方案 id - 符合pdv组
        Map<Long, Set<String>> schemePdvStrMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            String pdvStr = getPdvStr(dynamicObject);
            // A scheme can be assigned to several year#datatype#version groups, so each scheme
            // keeps a set of them.
            Set<String> pdvStrSet = schemePdvStrMap.computeIfAbsent(scheme, t -> new HashSet<>(16));
            pdvStrSet.add(pdvStr);
        }
        // 方案ids
        Set<Long> schemeIdSet = schemePdvStrMap.keySet();
        // 方案id - orgViewId
        Map<Long, Long> schemeOrgViewMap = getSchemeOrgViewMap(schemeIdSet);

        // Template-org rows for all matched schemes are read in one query.
        DynamicObjectCollection templateOrgListBySchemeIdSet = this.getTemplateOrgListBySchemeIdSet(schemeIdSet);

        // key: reportProcess组合键 value:对应上报体现引用的模板组织
        Map<String, Set<Long>> pdvStrIdMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : templateOrgListBySchemeIdSet) {
            long id = dynamicObject.getLong("id");
            long scheme = dynamicObject.getLong("scheme");
            Long orgViewId = schemeOrgViewMap.get(scheme);
            Set<String> pdvStrSet = schemePdvStrMap.get(scheme);
            long template = dynamicObject.getLong("template");
            long org = dynamicObject.getLong("org");
            int orgrange = dynamicObject.getInt("orgrange");
            // 获取所有的被引用到的组织集合
            Set<Long> entityIdSet = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, org, orgrange);
            for (String pdvStr : pdvStrSet) {
                // 填充map
                for (Long entityId : entityIdSet) {
                    String str = getRptProcessCombinationStr(modelId, template, entityId, pdvStr);
                    Set<Long> templateOrgId = pdvStrIdMap.computeIfAbsent(str, t -> new HashSet<>(16));
                    // The size of each set is the number of distinct template-org rows covering
                    // that key, and that size is what gets counted.
                    templateOrgId.add(id);
                }
            }
        }
        result = filterRptProcessByPdvMap(pdvStrIdMap, wantToDeleteList, deleteRptProcessRequests, modelId);
        return result;
    }

    /**
     * Raises each candidate's count in place and returns the same map. Without request targets,
     * every referencing id adds one. With targets, the count rises by one only when the key is
     * requested as often as it has referencing ids, and by the full number otherwise. Example:
     * three template-org rows cover a key requested three times, giving +1; requested twice,
     * giving +3.
     */
    private Map<ReportProcess, Integer> filterRptProcessByPdvMap(Map<String, Set<Long>> pdvStrIdMap, Map<ReportProcess, Integer> wantToDeleteList, List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // No references at all leave the counts as they are.
        if(MapUtils.isEmpty(pdvStrIdMap)) {
            return wantToDeleteList;
        }
        Map<String, Integer> targetNumber = createTargetNumber(deleteRptProcessRequests, modelId);
        // A put on a key that is already present does not structurally change a HashMap, so
        // updating values inside forEach is allowed here.
        wantToDeleteList.forEach((k,v) -> {

            // 上报流程组合键
            String reportProcessCombination = k.getReportProcessCombination();
            Set<Long> processIdSet = pdvStrIdMap.get(reportProcessCombination);

            // Task filtering passes null requests, so targetNumber is empty there and this branch
            // applies.
            if(targetNumber.isEmpty()) {
                if(CollectionUtils.isNotEmpty(processIdSet)) {
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
                }
            } else {
                if(CollectionUtils.isNotEmpty(processIdSet)) {
                    Integer count = targetNumber.get(reportProcessCombination);
                    // A key absent from the requests is only logged and falls through to the full
                    // count.
                    if (count == null) {
                        log.info("filterRptProcessByPdvMap count is null,reportProcessCombination:" + reportProcessCombination);
                    }
                    if (count != null && count == processIdSet.size()) {
                        wantToDeleteList.put(k, wantToDeleteList.get(k) + 1);
                    } else {
                        wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
                    }
                }
            }
        });
        return wantToDeleteList;
    }

    // key-上报流程组合键, value-在删除请求中出现的次数
    private Map<String, Integer> createTargetNumber(List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // Each request expands every template-entity pair through its entity view and range, and
        // each resulting key is counted. The same key reached by two requests or two ranges
        // therefore counts 2.
        Map<String, Integer> result = new HashMap<>(16);

        // Null requests or a null model id, as passed from the task filter, yield an empty map.
        if(deleteRptProcessRequests == null || modelId == null) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (BaseRptProcessRequest request : deleteRptProcessRequests) {
            // Each request must carry model, version, data type and period ids, because they are
            // converted with toString.
            String model = request.getModelId().toString();
            String version = request.getVersionId().toString();
            String datatype = request.getDataTypeId().toString();
            String period = request.getPeriodId().toString();
            for (TemplateEntityDto templateEntityDto : request.getTemplateEntityDtoList()) {
                Set<Long> entityIdSet = MemberHelper.getEntityIdSetByView(modelCacheHelper, request.getEntityViewId(), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Long entityId : entityIdSet) {
                    // The key is built in the same model#template#entity#period#datatype#version
                    // order as getRptCombinationStr, so it matches record keys.
                    StringBuilder str = new StringBuilder();
                    str.append(model).append("#");
                    str.append(templateEntityDto.getTemplateId().toString()).append("#");
                    str.append(entityId.toString()).append("#");
                    str.append(period).append("#");
                    str.append(datatype).append("#");
                    str.append(version);
                    if (result.containsKey(str.toString())) {
                        result.put(str.toString(), result.get(str.toString()) + 1);
                    } else {
                        result.put(str.toString(), 1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps scheme id to its org view id. A scheme not returned by eb_rptscheme gets no entry.
     */
    private Map<Long, Long> getSchemeOrgViewMap(Set<Long> schemeIdSet) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", schemeIdSet);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", "id, orgview", filter.toArray());
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            long orgview = dynamicObject.getLong("orgview");
            result.put(id, orgview);
        }
        return result;
    }

    /**
     * Reads the id, template, organisation, scheme and organisation range of every template-org
     * row of the given schemes.
     */
    private DynamicObjectCollection getTemplateOrgListBySchemeIdSet(Set<Long> schemeIdSet) {
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        return QueryServiceHelper.query("eb_templateorg", "id, template, org, scheme, orgrange", filter.toArray());
    }

    /**
     * Reads all assignments of the model and keeps those whose year#datatype#version string equals
     * some request's getPdvStr, so both sides must use the same format.
     */
    private List<DynamicObject> getSchemeAssignList(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests) {
        List<DynamicObject> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return result;
        }

        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }

        // 只需要查询 map 中的数据
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "id, year, datatype, version, scheme", filter.toArray());
        for (DynamicObject dynamicObject : query) {
            String str = getPdvStr(dynamicObject);
            if(pdvStrSet.contains(str)) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * Produces the year#datatype#version group string, for example 11#22#33, shared by the
     * scheme-assignment and task-list matching.
     */
    private String getPdvStr(DynamicObject dynamicObject) {
        long year = dynamicObject.getLong("year");
        long datatype = dynamicObject.getLong("datatype");
        long version = dynamicObject.getLong("version");
        return year + "#" + datatype + "#" + version;
    }

    /**
     * Adds task references. Task lists of the model matching a request's group lead to their tasks
     * and then to task process rows, each keyed by template, organisation and the task list's
     * group. Each key gathers the distinct task process ids that reference it before counting.
     */
    private Map<ReportProcess, Integer> filterQuoteFromTask(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests, Map<ReportProcess, Integer> wantToDeleteList) {
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        if(wantToDeleteList.isEmpty()) {
            return result;
        }

        // 查询需要处理的任务列表
        List<DynamicObject> taskList = getTaskList(modelId, deleteRptProcessRequests);
        // No matching task lists leave the counts unchanged.
        if(CollectionUtils.isEmpty(taskList)) {
            return wantToDeleteList;
        }

        Set<Long> taskListIdSet = new HashSet<>(16);
        Map<Long, String> taskListPdvStrMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskList) {
            long id = dynamicObject.getLong("id");
            taskListIdSet.add(id);
            taskListPdvStrMap.put(id, getPdvStr(dynamicObject));
        }

        DynamicObjectCollection tasks = getTasks(taskListIdSet);
        // Task lists without tasks also leave the counts unchanged.
        if(CollectionUtils.isEmpty(tasks)) {
            return wantToDeleteList;
        }

        Set<Long> taskIdSet = new HashSet<>(16);
        Map<Long, String> taskPdvMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            long tasklist = task.getLong("tasklist");
            long id = task.getLong("id");
            taskIdSet.add(id);
            // Each task takes the year#datatype#version group of its task list.
            taskPdvMap.put(id, taskListPdvStrMap.get(tasklist));
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftaskid, forgid, ftemplateid from t_eb_taskprocess where ");
        // All task ids go into a single IN clause.
        sqlBuilder.appendIn("ftaskid", taskIdSet.toArray());
        // This DataSet is closed in the finally block below rather than by try-with-resources.
        DataSet dataSet = DB.queryDataSet("queryTaskProcess", DBRoute.of("epm"), sqlBuilder);
        // key-任务id, value-模板#组织id
        Map<Long, Set<String>> taskTimes = new HashMap<>(16);
        // key-上报流程组合键, value-引用它的任务流程id
        Map<String, Set<Long>> rptProcessCombinationQuoteMap = new HashMap<>(16);
        try {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Long taskProcessId = next.getLong("fid");
                Long ftaskid = next.getLong("ftaskid");
                Long ftemplateid = next.getLong("ftemplateid");
                String str = getRptProcessCombinationStr(modelId, ftemplateid, forgid, taskPdvMap.get(ftaskid));
                // The key is registered before the duplicate check, so a skipped row still leaves
                // an entry, possibly with an empty set that adds nothing.
                Set<Long> processIdSet = rptProcessCombinationQuoteMap.computeIfAbsent(str, t -> new HashSet<>(16));
                String strTemplateAndOrg = ftemplateid + "#" + forgid;
                // Within one task, only the first process row for each template#organisation pair
                // is counted. Example: two rows for task 8 with template 7 and organisation 10 add
                // one id, not two.
                if(taskTimes.containsKey(ftaskid)) {
                    if(taskTimes.get(ftaskid).contains(strTemplateAndOrg)) {
                        continue;
                    }
                }

                Set<String> set = null;
                if(taskTimes.containsKey(ftaskid)) {
                    set = taskTimes.get(ftaskid);
                } else {
                    set = new HashSet<>(16);
                }

                set.add(strTemplateAndOrg);
                taskTimes.put(ftaskid, set);
                processIdSet.add(taskProcessId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Null requests and a null model make filterRptProcessByPdvMap add the full number of
        // referencing ids.
        result = filterRptProcessByPdvMap(rptProcessCombinationQuoteMap, wantToDeleteList, null, null);
        return result;
    }

    /**
     * Appending the group string gives the same six-part layout as getRptCombinationStr.
     */
    private String getRptProcessCombinationStr(Long modelId, Long templateId, Long orgId, String pdvStr) {
        return modelId + "#" + templateId + "#" + orgId + "#" + pdvStr;
    }

    /**
     * An empty id set returns an empty collection without querying.
     */
    private DynamicObjectCollection getTasks(Set<Long> taskListIdSet) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if(CollectionUtils.isEmpty(taskListIdSet)) {
            return result;
        }

        QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
        return QueryServiceHelper.query("eb_task", "id, tasklist", filter.toArray());
    }

    /**
     * Uses the same group matching as getSchemeAssignList, applied to the model's eb_tasklist
     * rows.
     */
    private List<DynamicObject> getTaskList(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests) {
        List<DynamicObject> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return result;
        }

        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }

        // 只需要查询 map 中的数据
        QFilter taskListFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection taskListObjs = QueryServiceHelper.query("eb_tasklist", "id, year, datatype, version", taskListFilter.toArray());
        for (DynamicObject taskListObj : taskListObjs) {
            String str = getPdvStr(taskListObj);
            if(pdvStrSet.contains(str)) {
                result.add(taskListObj);
            }
        }
        return result;
    }

    /**
     * Plain delegations to the service follow; of the list-based overloads, only the ones taking a
     * request list add an empty-input guard.
     */
    public List<ReportProcess> getReportProcessList(Long modelId) {
        return reportProcessService.getReportProcessList(modelId);
    }

    /**
     * 获取上报流程列表
     *
     * @param modelId  模型id
     * @param entityId 组织id
     * @return 上报流程列表
     */
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        return reportProcessService.getReportProcessList(modelId, entityId);
    }

    /**
     * 获取上报流程列表
     *
     * @param modelId     模型id
     * @param entityIdSet 组织id集合
     * @return 上报流程列表
     */
    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        return reportProcessService.getReportProcessList(modelId, entityIdSet);
    }

    /**
     * 获取上报流程列表
     */
    public List<ReportProcess> getReportProcessList(@NotNull BaseRptProcessRequest queryRptProcessRequest) {
        // The single request is converted to a list and sent without the empty check of the list
        // overload.
        return reportProcessService.getReportProcessList(queryRptProcessRequest.toList());
    }

    /**
     * 获取上报流程列表
     */
    public List<ReportProcess> getReportProcessList(@NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        List<ReportProcess> result = new ArrayList<>(16);
        // A null or empty list returns a new empty list without calling the service.
        if(CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        return reportProcessService.getReportProcessList(queryRptProcessRequestList);
    }

    /**
     * 获取上报流程列表（含其他信息）
     */
    public List<ReportProcess> getReportProcessListWithOtherMsg(@NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        List<ReportProcess> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        log.info("getReportProcessListWithOtherMsg start className:"+reportProcessService.getClass().getName()+","+CollectionUtils.isEmpty(queryRptProcessRequestList));
        return reportProcessService.getReportProcessListWithOtherMsg(queryRptProcessRequestList);
    }

    /**
     * 将上报流程列表转换成map
     */
    public Map<String, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses) {
        return reportProcessService.convertReportProcessListToCombinationMap(reportProcesses);
    }

    /**
     * Expands the given entities within the view using RangeEnum.VALUE_50 and reports whether any
     * record exists for the expanded ids.
     */
    public boolean checkEntityIsHasRptProcess(Long modelId, Long entityViewId, Set<Long> entityIds) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper,entityViewId, entityIds, RangeEnum.VALUE_50.getValue());
        Set<Long> idSet = entityMemberByView.stream().map(BaseCache::getId).collect(Collectors.toSet());
        List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(modelId, idSet);
        return CollectionUtils.isNotEmpty(reportProcessList);
    }

    /**
     * Expands the entities the same way as checkEntityIsHasRptProcess, but returns the matching
     * records instead of a flag.
     */
    public List<ReportProcess> getEntityIsHasRptProcess(Long modelId, Long entityViewId, Set<Long> entityIds) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper,entityViewId, entityIds, RangeEnum.VALUE_50.getValue());
        Set<Long> idSet = entityMemberByView.stream().map(BaseCache::getId).collect(Collectors.toSet());
        return reportProcessService.getReportProcessList(modelId, idSet);
    }

    private DataSet queryHasApproveReportProcessList(SqlBuilder sqlBuilder) {
        return DB.queryDataSet("queryHasApproveReportProcessList", DBRoute.of("epm"), sqlBuilder);
    }

    public boolean checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequest, Long modelId) {
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill = this.checkRequestHasApproveBill(deleteRptProcessRequest, modelId, true);
        // True as soon as any requested pair has a bill; passing quickReturn true shortens each
        // request's scan.
        return templateEntityDtosWithApproveBill != null && templateEntityDtosWithApproveBill.size() > 0;
    }

    /**
     * For each request, reads records of the same model, period, data type and version that carry
     * a non-zero approve bill, optionally limited to the request's templates. It collects the
     * requested template-entity pairs that ReportProcessUtil matches against those rows.
     */
    public Set<TemplateEntityDto> checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequest, Long modelId, boolean quickReturn) {
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill = new HashSet<>(16);
        for (BaseRptProcessRequest baseRptProcessRequest : deleteRptProcessRequest) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            Long periodId = baseRptProcessRequest.getPeriodId();
            Long dataTypeId = baseRptProcessRequest.getDataTypeId();
            Long versionId = baseRptProcessRequest.getVersionId();
            Set<Long> templateIdSet = baseRptProcessRequest.getTemplateIdSet();
            // Both null and 0 bill ids are excluded in SQL, so every row read has a real bill.
            sqlBuilder.append("select fapprovebill,ftemplate, fentity from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? and fapprovebill is not null and fapprovebill != 0",
                    modelId, periodId, dataTypeId, versionId);
            if(CollectionUtils.isNotEmpty(templateIdSet)){
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn("ftemplate", templateIdSet.toArray());
            }
            Map<TemplateEntityDto, Set<Long>> templateDtoEntityMap = baseRptProcessRequest.getTemplateDtoEntityMap();
            Set<TemplateEntityDto> toCheck = new HashSet<>(16);
            // Ranges are cached per entityId_range key; when two pairs share a key, the first set
            // seen is kept.
            Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
            if(templateDtoEntityMap != null) {
                templateDtoEntityMap.forEach((k, v) -> {
                    toCheck.add(k);
                    String entityCacheKey = k.getEntityId() + "_" + k.getEntityRange();
                    if(!entityRangeCache.containsKey(entityCacheKey)) {
                        entityRangeCache.put(entityCacheKey, v);
                    }
                });
            }
            try(DataSet dataSet = queryHasApproveReportProcessList(sqlBuilder)) {
                while(dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long templateId = next.getLong("ftemplate");
                    Long entityId = next.getLong("fentity");
                    boolean allChecked = ReportProcessUtil.checkTemplateEntityDto(templateId, entityId, toCheck, templateEntityDtosWithApproveBill, entityRangeCache);
                    // Row reading stops once the util reports all pairs checked, or at the first
                    // hit when quickReturn is set; the loop over requests still continues.
                    if(allChecked || (quickReturn && templateEntityDtosWithApproveBill.size() > 0)) {
                        break;
                    }
                }
            }
        }
        return templateEntityDtosWithApproveBill;
    }

    /**
     * Returns null for an empty scheme set, which callers must treat as no rows. Only rows with
     * ftemplatetype '0' or a single space are read.
     */
    private DataSet queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        if(CollectionUtils.isEmpty(schemeIdSet)) {
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fschemeid, ftemplateid, forgid, forgrange from t_eb_templateorg where (ftemplatetype = '0' or ftemplatetype = ' ') and ");
        sqlBuilder.appendIn("fschemeid", schemeIdSet.toArray());
        return DB.queryDataSet("queryTemplateOrg", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 根据组织视图id查询所有方案id
     */
    public Set<Long> querySchemeIdSetByOrgViewId(Long modelId, Long orgViewId) {
        // Returns the ids of the model's schemes on the given org view, or an empty set when there
        // are none.
        Set<Long> result = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("orgview.id", "=", orgViewId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", "id", filter.toArray());
        if(CollectionUtils.isEmpty(query)) {
            return result;
        }

        return query.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据方案id查询方案分配数据
     * key - 方案id
     * value - 方案在时间版本组合
     */
    public Map<Long, List<Triple<Long,Long,Long>>> querySchemeAssignBySchemeId(Set<Long> schemeIdSet) {
        // Groups the assignments of the given schemes by scheme as (period, data type, version)
        // triples, with year.id used as the period. Repeated groups are kept, because the values
        // are lists.
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        Map<Long, List<Triple<Long,Long,Long>>> result = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "scheme.id, year.id, datatype.id, version.id", filter.toArray());
        if(CollectionUtils.isEmpty(query)) {
            return result;
        }

        for (DynamicObject dynamicObject : query) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            List<Triple<Long,Long,Long>> triples = result.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Triple<Long,Long,Long> pdvTriple = Triple.of(periodId, dataTypeId, versionId);
            triples.add(pdvTriple);
        }
        return result;
    }

    /**
     * 根据模型id查询方案分配数据
     * key - 方案id
     * value - 方案在时间版本组合
     */
    public Map<Long, List<Triple<Long, Long, Long>>> querySchemeAssignByModelId(Long modelId) {
        // Same grouping as querySchemeAssignBySchemeId, but over every assignment of the model.
        QFilter filter = new QFilter("model", "=", modelId);
        Map<Long, List<Triple<Long,Long,Long>>> result = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "scheme.id, year.id, datatype.id, version.id", filter.toArray());
        if(CollectionUtils.isEmpty(query)) {
            return result;
        }

        for (DynamicObject dynamicObject : query) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            List<Triple<Long,Long,Long>> triples = result.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Triple<Long,Long,Long> pdvTriple = Triple.of(periodId, dataTypeId, versionId);
            triples.add(pdvTriple);
        }

        return result;
    }

    /**
     * 判断组织视图是否被分配到
     * true - 被分配
     * false - 未被分配
     */
    public boolean checkEntityViewIsBeAssigned(Long modelId, Long entityViewId) {
        // True when an assignment of the model uses a scheme on this view. Otherwise it falls back
        // to any eb_taskprocess row on the view, a query that carries no model filter.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scheme.orgview", "=", entityViewId);
        DynamicObjectCollection schemeList = QueryServiceHelper.query("eb_schemeassign", "id", filter.toArray());
        if(CollectionUtils.isNotEmpty(schemeList)) {
            return true;
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "id", new QFilter("orgview", "=", entityViewId).toArray());
        return CollectionUtils.isNotEmpty(query);
    }

    /**
     * 根据方案分配生成上报流程
     */
    public void createReportProcessBySchemeAssign(Long modelId, Set<Long> schemeAssignIdSet) {
        // Builds records from scheme assignments. It reads each assignment's scheme, org view and
        // group, collects the template-org rows of those schemes, and requires every scheme with
        // such rows to reach at least one enabled organisation member. Then it builds one save
        // request per assignment and scheme and saves them all.
        DynamicObjectCollection schemeAssignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, scheme.name, scheme.orgview, year, version, datatype", new QFilter[]{new QFilter("id", "in", schemeAssignIdSet)});
        Map<Long, Long> schemeViewMap = new HashMap<>(16);
        // 分配记录id - 方案id集合
        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);
        Map<Long, Triple<Long, Long, Long>> assignPdvMap = new HashMap<>(16);
        Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);
        // When several assignments share a scheme, the row read last supplies the scheme's name
        // for the error message.
        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            long orgViewId = dynamicObject.getLong("scheme.orgview");
            long assignId = dynamicObject.getLong("id");
            long periodId = dynamicObject.getLong("year");
            long versionId = dynamicObject.getLong("version");
            long dataTypeId = dynamicObject.getLong("datatype");
            assignPdvMap.put(assignId, Triple.of(periodId, dataTypeId, versionId));
            schemeViewMap.put(scheme, orgViewId);
            Set<Long> schemeIds = schemeAssignMap.computeIfAbsent(assignId, t -> new HashSet<>(16));
            schemeIds.add(scheme);
            schemeDynamicObjectMap.put(scheme, dynamicObject);
        }

        // May return null for an empty scheme set; the loop below guards for that.
        DataSet dataSet = queryTemplateOrgRecord(schemeViewMap.keySet());

        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityDtoListMap = new HashMap<>(16);
        // 根据组织视图到缓存里拿数据
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        try {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateid = next.getLong("ftemplateid");
                Long orgid = next.getLong("forgid");
                Long schemeid = next.getLong("fschemeid");
                Integer orgrange = next.getInteger("forgrange");
                Long viewId = schemeViewMap.get(schemeid);
                // Rows missing a template, an organisation or the scheme's view are skipped and
                // never reach the requests.
                if(IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) {
                    continue;
                }
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
                List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityDtoListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(16));
                templateEntityDtoList.add(templateEntityDto);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // 检查所有启用方案是否都能拿到组织
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : schemeTemplateEntityDtoListMap.entrySet()) {
            // Validation covers only schemes that have usable template-org rows. A scheme whose
            // reachable members are all disabled aborts the whole call before anything is saved,
            // and the message names the scheme.
            Long schemeId = entry.getKey();
            List<TemplateEntityDto> shcemeEntityList = entry.getValue();
            Set<Member> memberSet = new HashSet<>(16);
            for (TemplateEntityDto templateEntityDto : shcemeEntityList) {
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, schemeViewMap.get(schemeId), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Member member1 : members) {
                    if(!member1.isDisable()) {
                        memberSet.add(member1);
                    }
                }
            }
            if(CollectionUtils.isEmpty(memberSet)) {
                throw new KDBizException(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。", "ReportSchemeAssignPlugin_24", "epm-eb-formplugin", new Object[]{schemeDynamicObjectMap.get(schemeId).getString("scheme.name")}));
            }
        }

        List<BaseRptProcessRequest> saveRptProcessRequestList = new ArrayList<>(16);
        // One request per assignment and scheme combines the assignment's period, data type and
        // version with the scheme's view and template-entity list.
        for (Map.Entry<Long, Triple<Long, Long, Long>> entry : assignPdvMap.entrySet()) {
            Long assignId = entry.getKey();
            Triple<Long, Long, Long> pdv = entry.getValue();
            Set<Long> schemeIdSet = schemeAssignMap.get(assignId);
            for (Long schemeId : schemeIdSet) {
                Long viewId = schemeViewMap.get(schemeId);
                List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityDtoListMap.get(schemeId);
                BaseRptProcessRequest saveRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, pdv.getLeft(), pdv.getMiddle(), pdv.getRight(), templateEntityDtoList);
                saveRptProcessRequestList.add(saveRptProcessRequest);
            }
        }

        // Saved through the list overload, so each request is written under the model lock
        // separately.
        this.saveReportProcess(saveRptProcessRequestList, modelId);
    }

    /**
     * 创建删除上报流程的请求
     */
    public List<BaseRptProcessRequest> createDeleteRptProcessRequest(Long viewId, Long modelId, List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> needUnAllocate) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        // Empty triples or pairs return an empty list; otherwise the result is their cross
        // product. Example: 2 groups and 3 template-entity triples give 2 requests, each holding
        // the same 3 pairs.
        if(CollectionUtils.isEmpty(pdvTripleList) || CollectionUtils.isEmpty(needUnAllocate)) {
            return result;
        }

        List<BaseRptProcessRequest> deleteRptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();

            // A fresh list for each group keeps requests from sharing one pair list.
            List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
            for (Triple<Long, Long, Integer> triple : needUnAllocate) {
                Long templateId = triple.getLeft();
                Long entityId = triple.getMiddle();
                Integer entityRange = triple.getRight();
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId, entityRange);
                templateEntityDtos.add(templateEntityDto);
            }

            BaseRptProcessRequest deleteRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, periodId,
                    dataTypeId,
                    versionId,
                    templateEntityDtos);

            deleteRptProcessRequests.add(deleteRptProcessRequest);
        }

        return deleteRptProcessRequests;
    }

    /**
     * 根据ID、需要查询的字段返回eb_reportprocess的表动态实体集合
     */
    public DynamicObjectCollection queryReportProcessDynamicList(Collection<Long> ids, String selectFields) {
        // selectFields is passed to the query as given, and ids are matched with an IN filter on
        // eb_reportprocess.
        return QueryServiceHelper.query("eb_reportprocess", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
