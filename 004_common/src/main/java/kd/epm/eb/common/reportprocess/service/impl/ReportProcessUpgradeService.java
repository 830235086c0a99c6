/*
 * Rebuilds report-progress data for one model from task progress, scheme assignment, approval bill
 * and dynamic report rows, then repairs attachment links and removes duplicate progress rows.
 * updateSingleModelProcess builds candidate progress records per task progress and per scheme
 * assignment, overlays staff and status from dynamic reports and approval bills, keeps one record
 * per combination key, and copies approved status down to child entities before inserting or
 * updating t_eb_reportprocess. updateSingleModelReportAttachment maps attachment rows to already
 * stored progress records through the same six-part key. removeRepeatReportProcess deletes surplus
 * rows sharing a key, and getAllBgmModelIdSet supplies the model ids that callers can loop over.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state, so every method works only from its arguments and what it reads from
 * the epm database and the model cache.
 */
public class ReportProcessUpgradeService {

    private static final Log log = LogFactory.getLog(ReportProcessUpgradeService.class);

    /**
     * Returns a fresh instance on every call; since the class keeps no fields, separate instances
     * behave identically.
     */
    public static ReportProcessUpgradeService getInstance() {
        return new ReportProcessUpgradeService();
    }

    private ReportProcessUpgradeService() {

    }

    /**
     * 将动态报表和任务进度的附件关联起来，再根据汇报进度将附件关联到汇报进度上
     *
     * @param modelId 模型id
     */
    public void updateSingleModelReportAttachment(Long modelId) {

        // 任务进度附件 key为任务进度id
        Map<Long, Set<Long>> taskAttachmentMap = new HashMap<>(16);
        // 动态报表附件 key为动态报表id
        Map<Long, Set<Long>> dynamicReportAttachmentMap = new HashMap<>(16);

        // Stored progress records of the model, indexed by combination key so the task-progress
        // and dynamic-report rows below can be matched to a record id.
        List<ReportProcess> reportProcessList = ReportProcessAggService.getInstance().getReportProcessList(modelId);
        // Keys come from convertReportProcessListToCombinationMap; the strings built in the loops
        // below are looked up here, and a row whose key is absent is simply skipped.
        Map<String, ReportProcess> reportProcessMap = ReportProcessAggService.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Each attachment row may point at a dynamic report, a task progress, both or neither, and
        // fid is the attachment id later updated.
        sqlBuilder.append("select frptentityid, ftaskproid, fid from t_eb_reportattachment where fmodelid = ?", modelId);

        // 将附件按来源分开
        try (DataSet dataSet = DB.queryDataSet("getModelReportProcessAttachment", DBRoute.of("epm"), sqlBuilder)) {
            // The null check guards the loop, and the try-with-resources closes the data set even
            // when reading a row throws.
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long frptentityid = next.getLong("frptentityid");
                Long ftaskproid = next.getLong("ftaskproid");
                Long fid = next.getLong("fid");

                // A row carrying both ids lands in both maps, so the same attachment can be
                // reached through either path and is de-duplicated later by the per-process set.
                if (IDUtils.isNotEmptyLong(frptentityid)) {
                    // 非empty 则为 动态报表附件
                    Set<Long> attachmentIds = dynamicReportAttachmentMap.computeIfAbsent(frptentityid, t -> new HashSet<>(16));
                    attachmentIds.add(fid);
                }

                if (IDUtils.isNotEmptyLong(ftaskproid)) {
                    // 非empty 则为 任务进度账附件
                    Set<Long> attachmentIds = taskAttachmentMap.computeIfAbsent(ftaskproid, t -> new HashSet<>(16));
                    attachmentIds.add(fid);
                }
            }
        }

        // Report progress id to attachment ids, filled by both lookups below and written out in
        // one batch at the end.
        Map<Long, Set<Long>> reportProcessIdAttachmentMap = new HashMap<>(16);

        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select a.fid as id, a.ftemplateid as templateId, a.forgid as orgId, c.fyearid as yearId, c.fversionid as versionId, c.fdatetypeid as dataTypeId from t_eb_taskprocess a, t_eb_task b, t_eb_tasklist c where a.ftaskid = b.fid and b.ftasklistid = c.fid and b.fmodelid = ?", modelId);
        // 通过任务进度反查汇报进度
        if (taskAttachmentMap.size() > 0) {
            // Restricts the query to task progresses that own attachments; when there are none the
            // filter is omitted and every row is later skipped because taskAttachmentMap.get
            // returns null.
            sqlBuilder1.append(" and ");
            sqlBuilder1.appendIn(" a.fid ", taskAttachmentMap.keySet().toArray(new Long[0]));
        }

        try (DataSet dataSet = DB.queryDataSet("updateGetTaskProcess", DBRoute.of("epm"), sqlBuilder1)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long taskProcessId = next.getLong("id");
                Long templateId = next.getLong("templateId");
                Long orgId = next.getLong("orgId");
                Long yearId = next.getLong("yearId");
                Long versionId = next.getLong("versionId");
                Long dataTypeId = next.getLong("dataTypeId");
                // 组合唯一键
                String combinationKey = modelId + "#" + templateId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId;
                // The key is assembled as model#template#org#year#dataType#version, so a task
                // progress with template 5, org 8, year 2, data type 3 and version 4 in model 1
                // looks up "1#5#8#2#3#4".
                ReportProcess reportProcess = reportProcessMap.get(combinationKey);
                if (reportProcess == null) {
                    continue;
                }
                // Rows returned without an attachment set are dropped here, which is what makes
                // the unfiltered query harmless.
                Set<Long> attachmentIds = taskAttachmentMap.get(taskProcessId);
                if (CollectionUtils.isEmpty(attachmentIds)) {
                    continue;
                }
                // Several task progresses can resolve to one report progress; their attachment ids
                // are merged into one set.
                Set<Long> attachments = reportProcessIdAttachmentMap.computeIfAbsent(reportProcess.getId(), t -> new HashSet<>(16));
                attachments.addAll(attachmentIds);
            }
        }

        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append("select a.fid as id, b.fyearid as yearId, b.fdatatypeid as dataTypeId, b.fversionid as versionId, a.ftemplateid as templateId, a.forg as orgId from t_eb_dynamicreport a, t_eb_schemeassign b where a.fschemeassignid = b.fid ");
        // 通过动态报表反查汇报进度
        sqlBuilder2.append(" and b.fmodelid = ? ", modelId);
        if (dynamicReportAttachmentMap.size() > 0) {
            // Same narrowing as the task-progress query, applied to dynamic reports that own
            // attachments.
            sqlBuilder2.append(" and ");
            sqlBuilder2.appendIn(" a.fid ", dynamicReportAttachmentMap.keySet().toArray(new Long[0]));
        }

        try (DataSet dataSet = DB.queryDataSet("updateGetTaskProcess", DBRoute.of("epm"), sqlBuilder2)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long dynamicReportId = next.getLong("id");
                Long templateId = next.getLong("templateId");
                Long orgId = next.getLong("orgId");
                Long yearId = next.getLong("yearId");
                Long versionId = next.getLong("versionId");
                Long dataTypeId = next.getLong("dataTypeId");

                // 组合唯一键
                String combinationKey = modelId + "#" + templateId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId;
                // The dynamic report's org and template come from t_eb_dynamicreport while year,
                // data type and version come from its scheme assignment, giving the same six-part
                // key as above.
                ReportProcess reportProcess = reportProcessMap.get(combinationKey);
                if (reportProcess == null) {
                    continue;
                }

                // Dynamic reports not in the attachment map are ignored, mirroring the
                // task-progress branch.
                Set<Long> attachmentIds = dynamicReportAttachmentMap.get(dynamicReportId);
                if (CollectionUtils.isEmpty(attachmentIds)) {
                    continue;
                }
                Set<Long> attachments = reportProcessIdAttachmentMap.computeIfAbsent(reportProcess.getId(), t -> new HashSet<>(16));
                attachments.addAll(attachmentIds);
            }
        }

        // Skipping the batch when nothing matched avoids an empty executeBatch call.
        if (reportProcessIdAttachmentMap.size() > 0) {
            List<Object[]> params = new ArrayList<>(16);

            // One parameter pair per (progress id, attachment id); an attachment reachable from
            // more than one progress gets one update per progress in the batch.
            for (Map.Entry<Long, Set<Long>> entry : reportProcessIdAttachmentMap.entrySet()) {
                Set<Long> value = entry.getValue();
                for (Long attachmentId : value) {
                    params.add(new Object[]{entry.getKey(), attachmentId});
                }
            }
            // Parameter order must match the placeholders: the progress id fills freportprocess
            // and the attachment id fills fid.
            DB.executeBatch(DBRoute.of("epm"), "update t_eb_reportattachment set freportprocess = ? where fid = ?", params);
        }
    }

    /**
     * 修复汇报进度数据库数据
     *
     * @param modelId  模型id
     * @param isUpdate true：更新现有数据的汇报进度与人员信息 false：不更新人员和状态
     */
    public void updateSingleModelProcess(Long modelId, boolean isUpdate) {
        // 逻辑上的汇报进度数据，key分别为任务进度id和方案分配id
        Map<Long, List<ReportProcess>> taskProcessMap = new HashMap<>(16);
        // Candidate progress lists keyed by scheme assignment id; at the dedupe step the
        // task-progress lists are merged into this map so one loop covers both sources.
        Map<Long, List<ReportProcess>> schemeProcessMap = new HashMap<>(16);

        // 汇报进度组合唯一键与组织视图id的对应关系，用于下面将状态更新到下级实体
        Map<String, Set<Long>> orgViewIdMap = new HashMap<>(16);

        // The cache supplies the entity dimension here and the member hierarchy used later when
        // status is pushed down to child entities.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Without an entity dimension in the cache the method returns before touching the
        // database.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        if (dimension == null) {
            return;
        }

        // Collects every view defined on the model's entity dimension, used to drop task and
        // scheme rows whose view belongs elsewhere.
        String sql = "select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ?";
        SqlBuilder sqlBuilder4 = new SqlBuilder();
        sqlBuilder4.append(sql, modelId, dimension.getId());

        // 模型下的所有组织视图id
        Set<Long> viewIdSetFromDb = new HashSet<>(16);
        // If the model has no such views this set stays empty and the view filter below lets every
        // row through.
        try (DataSet dataSet = DB.queryDataSet("queryAllEntityViewIds", DBRoute.of("epm"), sqlBuilder4)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                viewIdSetFromDb.add(next.getLong("fid"));
            }
        }

        // Joins task progress to its task and task list to get the period, data type and version
        // that complete the combination key.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid as taskProcessId, a.forgid as orgId, a.forgviewid as orgViewId, a.ftemplateid as templateId, b.fmodelid as modelId, c.fyearid as yearId, c.fdatetypeid as dataTypeId, c.fversionid as versionId from t_eb_taskprocess a, t_eb_task b, t_eb_tasklist c ");

        // 从任务进度账开始查
        sqlBuilder.append(" where a.ftaskid = b.fid and b.ftasklistid = c.fid and b.fmodelid=?", modelId);

        // Each task progress row yields one or more candidate progress records from
        // createReportProcessList, all starting without status or staff.
        try (DataSet dataSet = DB.queryDataSet("updateReportProcessGetTaskProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long taskProcessId = next.getLong("taskProcessId");
                Long orgId = next.getLong("orgId");
                Long orgViewId = next.getLong("orgViewId");

                // 组织视图不在本模型的实体视图中则跳过
                if (IDUtils.isNotEmptyLong(orgViewId) && CollectionUtils.isNotEmpty(viewIdSetFromDb) && !viewIdSetFromDb.contains(orgViewId)) {
                    // A row is dropped only when it names a view, the model has views, and that
                    // view is not among them; an empty view id always passes.
                    continue;
                }
                Long templateId = next.getLong("templateId");
                Long yearId = next.getLong("yearId");
                Long dataTypeId = next.getLong("dataTypeId");
                Long versionId = next.getLong("versionId");

                // A single template and org pair per request, so each call produces the records
                // for that one pair.
                List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);

                templateEntityDtoList.add(new TemplateEntityDto(templateId, orgId));
                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, orgViewId, yearId, dataTypeId, versionId, templateEntityDtoList);
                // Records generated here are only in memory; nothing is written until the batch at
                // the end of the method.
                List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest);

                // Appends rather than replaces, so several rows for one task progress accumulate
                // in one list.
                List<ReportProcess> reportProcesses = taskProcessMap.computeIfAbsent(taskProcessId, t -> new ArrayList<>(16));
                reportProcesses.addAll(reportProcessList);

                // Remembers every view under which a combination was seen so the push-down step
                // can walk children in each of those views.
                for (ReportProcess reportProcess : reportProcessList) {
                    Set<Long> longs = orgViewIdMap.computeIfAbsent(reportProcess.getReportProcessCombination(), t -> new HashSet<>(16));
                    longs.add(orgViewId);
                }
            }
        }

        SqlBuilder sqlBuilder1 = new SqlBuilder();
        // Scheme assignments joined through the report scheme to its template-org rows; each
        // template-org row becomes one request.
        sqlBuilder1.append("select a.fid as schemeassignId, a.fyearid as yearId, a.fversionid as versionId, a.fdatatypeid as dataTypeId, a.fmodelid as modelId, b.forgviewid as orgViewId, c.ftemplateid as templateId, c.forgid as orgId, c.forgrange as orgRange from t_eb_schemeassign a, t_eb_rptscheme b, t_eb_templateorg c where a.fschemeid = b.fid and b.fid = c.fschemeid and a.fmodelid=?", modelId);

        try (DataSet dataSet = DB.queryDataSet("updateReportProcessGetReportProcess", DBRoute.of("epm"), sqlBuilder1)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long schemeassignId = next.getLong("schemeassignId");
                Long orgId = next.getLong("orgId");
                Long orgViewId = next.getLong("orgViewId");

                // 组织视图不在本模型的实体视图中则跳过
                if (IDUtils.isNotEmptyLong(orgViewId) && CollectionUtils.isNotEmpty(viewIdSetFromDb) && !viewIdSetFromDb.contains(orgViewId)) {
                    continue;
                }

                Long templateId = next.getLong("templateId");
                Long yearId = next.getLong("yearId");
                Long dataTypeId = next.getLong("dataTypeId");
                Long versionId = next.getLong("versionId");

                // orgRange is passed into the dto so createReportProcessList can expand the org
                // according to it, unlike the task-progress path which passes none.
                Integer orgRange = next.getInteger("orgRange");

                List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);

                templateEntityDtoList.add(new TemplateEntityDto(templateId, orgId, orgRange));
                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, orgViewId, yearId, dataTypeId, versionId, templateEntityDtoList);
                List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest);

                // Candidates grouped by scheme assignment id, the key later matched against
                // t_eb_dynamicreport.fschemeassignid.
                List<ReportProcess> reportProcesses = schemeProcessMap.computeIfAbsent(schemeassignId, t -> new ArrayList<>(16));
                reportProcesses.addAll(reportProcessList);

                for (ReportProcess reportProcess : reportProcessList) {
                    Set<Long> longs = orgViewIdMap.computeIfAbsent(reportProcess.getReportProcessCombination(), t -> new HashSet<>(16));
                    longs.add(orgViewId);
                }
            }
        }

        // 根据动态报表和审批单据更新填报人、填报状态

        Set<Long> taskProcessIdSet = taskProcessMap.keySet();
        // These key sets are live views of the maps, so they reflect everything added by the two
        // loops above.
        Set<Long> schemeAssignIdSet = schemeProcessMap.keySet();

        // key为单据关联的任务进度id
        Map<Long, List<Map<String, Object>>> approveBillMap = new HashMap<>(16);
        SqlBuilder sqlBuilder3 = new SqlBuilder();
        // Only bills in status B, C or E are read; B later becomes UNDERWAY, E becomes COMPLETED
        // and C leaves the record at the temporary-save status.
        sqlBuilder3.append("select a.fcreaterid as createrid, a.fbillstatus as billstatus, a.feborgid as orgId, b.ftempid as templateId, a.fcreatedate as createdate,b.ftaskprocessjson as json, a.fid as approveBillId from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fbillstatus in ('B', 'C','E') and a.fmodelid = ?", modelId);

        try (DataSet dataSet = DB.queryDataSet("updateReportProcessGetReportProcess", DBRoute.of("epm"), sqlBuilder3)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();

                // Bills without the task-progress json cannot be linked to a progress and are
                // skipped.
                String json = next.getString("json");
                if (StringUtils.isEmpty(json)) {
                    continue;
                }

                Long approveBillId = next.getLong("approveBillId");
                // The json can list several task progresses; the same bill data is copied once per
                // id so each progress sees the bill.
                Set<Long> taskProcessIds = IDUtils.toLongs(ApproveBillUtil.getTaskProcessIdSet(json));
                for (Long taskProcessId : taskProcessIds) {
                    Map<String, Object> map = new HashMap<>(16);

                    map.put("id", approveBillId);
                    map.put("createrid", next.getLong("createrid"));
                    map.put("createdate", next.getDate("createdate"));
                    map.put("billstatus", next.getString("billstatus"));
                    map.put("orgId", next.getLong("orgId"));
                    map.put("templateId", next.getLong("templateId"));
                    List<Map<String, Object>> maps = approveBillMap.computeIfAbsent(taskProcessId, t -> new ArrayList<>(16));
                    maps.add(map);
                }
            }
        }
        // Dynamic reports of the collected scheme assignments and task progresses supply the
        // creator, modifier and dates used as temporary-save staff.
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append("select fid, fmodifydate, fmodifier, fcreater, fcreatedate, fschemeassignid, ftaskprocessid, forg, ftemplateid from t_eb_dynamicreport where 1=1 ");
        // Each filter is appended only when its id set is non-empty, so an empty set never
        // produces an empty IN list.
        if (CollectionUtils.isNotEmpty(schemeAssignIdSet)) {
            sqlBuilder2.append(" and ");
            sqlBuilder2.appendIn(" fschemeassignid", schemeAssignIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(taskProcessIdSet)) {
            sqlBuilder2.append(" or ");
            sqlBuilder2.appendIn(" ftaskprocessid ", taskProcessIdSet.toArray());
        }

        // For each dynamic report, one approval bill is chosen and then applied to the matching
        // candidate record.
        try (DataSet dataSet = DB.queryDataSet("updateReportProcessGetReportProcess", DBRoute.of("epm"), sqlBuilder2)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();

                Long dynamicReportId = next.getLong("fid");
                Long fmodifier = next.getLong("fmodifier");
                Date fmodifydate = next.getDate("fmodifydate");

                Long fschemeassignid = next.getLong("fschemeassignid");
                Long ftaskprocessid = next.getLong("ftaskprocessid");
                Long forg = next.getLong("forg");
                Long ftemplateid = next.getLong("ftemplateid");
                Long fcreater = next.getLong("fcreater");
                Date fcreatedate = next.getDate("fcreatedate");

                List<ReportProcess> reportProcesses;
                Map<String, Object> approveBillInfoMap = null;

                // A report bound to a scheme assignment uses the scheme candidate list; otherwise
                // the task progress id selects the task candidate list.
                if (IDUtils.isNotEmptyLong(fschemeassignid)) {
                    List<Map<String, Object>> maps = approveBillMap.get(dynamicReportId);

                    Map<String, Object> parentApproveBillMap = null;
                    if (maps != null) {
                        // Scans the bills, tracking the earliest created one as a fallback and
                        // stopping at the first bill sent by the report's own org; bills created
                        // at times 5 for org 2 and 3 for org 3 with a report org of 1 give no
                        // match, so the time-3 bill is chosen.
                        for (Map<String, Object> map : maps) {
                            Date createdate = (Date) map.get("createdate");
                            if (parentApproveBillMap == null) {
                                parentApproveBillMap = map;
                            } else {
                                Date parentCreateDate = (Date) parentApproveBillMap.get("createdate");
                                if (parentCreateDate.getTime() > createdate.getTime()) {
                                    parentApproveBillMap = map;
                                }
                            }

                            // IDUtils.toLong converts the stored value before equals, which
                            // compares Long values, not references.
                            Long orgId = IDUtils.toLong(map.get("orgId"));
                            if (orgId.equals(forg)) {
                                //本实体发的单据
                                approveBillInfoMap = map;
                                break;
                            }
                        }
                    }

                    // When no bill came from the report's own org, the earliest bill, which may
                    // still be null, is used.
                    if (approveBillInfoMap == null) {
                        approveBillInfoMap = parentApproveBillMap;
                    }

                    reportProcesses = schemeProcessMap.get(fschemeassignid);
                } else {
                    // Same bill choice as the scheme branch, with bills looked up under the
                    // report's task progress id.
                    List<Map<String, Object>> maps = approveBillMap.get(ftaskprocessid);

                    Map<String, Object> parentApproveBillMap = null;
                    if (maps != null) {
                        for (Map<String, Object> map : maps) {
                            Date createdate = (Date) map.get("createdate");
                            if (parentApproveBillMap == null) {
                                parentApproveBillMap = map;
                            } else {
                                Date parentCreateDate = (Date) parentApproveBillMap.get("createdate");
                                if (parentCreateDate.getTime() > createdate.getTime()) {
                                    parentApproveBillMap = map;
                                }
                            }

                            Long orgId = IDUtils.toLong(map.get("orgId"));
                            if (orgId.equals(forg)) {
                                //本实体发的单据
                                approveBillInfoMap = map;
                                break;
                            }
                        }
                    }

                    if (approveBillInfoMap == null) {
                        approveBillInfoMap = parentApproveBillMap;
                    }
                    reportProcesses = taskProcessMap.get(ftaskprocessid);
                }

                // Reports whose scheme assignment or task progress produced no candidates are
                // skipped.
                if (reportProcesses == null) {
                    continue;
                }

                // 暂存保存了人员和时间
                for (ReportProcess reportProcess : reportProcesses) {

                    // Candidates missing an entity or template cannot match a report and are
                    // passed over.
                    Long entityId = reportProcess.getEntityId();
                    Long templateId = reportProcess.getTemplateId();
                    if (IDUtils.isEmptyLong(entityId) || IDUtils.isEmptyLong(templateId)) {
                        continue;
                    }
                    // Only the candidate for the report's own org and template is updated; every
                    // other candidate in the list keeps its current values.
                    if (entityId.equals(forg) && templateId.equals(ftemplateid)) {
                        // Any matching dynamic report first marks the record as temporarily saved
                        // with the report's creator, modifier and dates; a bill, if present, may
                        // raise the status next.
                        reportProcess.setStatus(BgTaskStateEnum.TEMPSAVE.getNumber());
                        reportProcess.setModifier(fmodifier);
                        reportProcess.setModifyDate(fmodifydate);
                        reportProcess.setCreateDate(fcreatedate);
                        reportProcess.setCreater(fcreater);
                        // Without a bill the scan continues, so a later candidate with the same
                        // entity and template would also be marked temporarily saved.
                        if (approveBillInfoMap == null) {
                            continue;
                        }

                        // String.valueOf turns a missing status into the text "null", which
                        // matches neither branch and leaves the status unchanged.
                        String billstatus = String.valueOf(approveBillInfoMap.get("billstatus"));
                        Long id = IDUtils.toLong(approveBillInfoMap.get("id"));
                        Long createrid = IDUtils.toLong(approveBillInfoMap.get("createrid"));
                        Date createdate = (Date) approveBillInfoMap.get("createdate");
                        Long orgId = IDUtils.toLong(approveBillInfoMap.get("orgId"));

                        BgTaskStateEnum taskStateEnum = null;
                        // Bill status B maps to UNDERWAY and E to COMPLETED; any other status
                        // leaves the temporary-save status and writes no submit data.
                        if (StringUtils.equals("B", billstatus)) {
                            taskStateEnum = BgTaskStateEnum.UNDERWAY;
                        } else if (StringUtils.equals("E", billstatus)) {
                            taskStateEnum = BgTaskStateEnum.COMPLETED;
                        }

                        if (taskStateEnum != null) {

                            reportProcess.setStatus(taskStateEnum.getNumber());
                            reportProcess.setApproveBillId(id);
                            reportProcess.setSubmitEntity(orgId);
                            reportProcess.setSubmitUser(createrid);
                            reportProcess.setSubmitDate(createdate);
                        }
                        // Stops after the first matching candidate once a bill was considered,
                        // whether or not it changed the status.
                        break;
                    }
                }
            }
        }

        // Final record per combination key; the rules below decide which candidate survives when
        // several share a key.
        Map<String, ReportProcess> reportProcessMap = new HashMap<>(16);
        // 同一个汇报进度在不同地方都存在，按状态和时间取一个
        schemeProcessMap.putAll(taskProcessMap);
        // Candidates are compared in map iteration order, so the first candidate seen for a key is
        // the baseline the others must beat.
        for (Map.Entry<Long, List<ReportProcess>> entry : schemeProcessMap.entrySet()) {
            List<ReportProcess> value = entry.getValue();
            for (ReportProcess reportProcess : value) {
                String reportProcessCombination = reportProcess.getReportProcessCombination();
                ReportProcess oldReportProcess = reportProcessMap.get(reportProcessCombination);

                // With an existing entry: a blank new status never replaces it, a blank old status
                // is always replaced, and two temporary saves are decided by modify date.
                if (oldReportProcess != null) {

                    String status = reportProcess.getStatus();
                    String oldStatus = oldReportProcess.getStatus();

                    // Covers the case where the new status is blank, whatever the old status is.
                    if ((org.apache.commons.lang3.StringUtils.isBlank(status) && org.apache.commons.lang3.StringUtils.isBlank(oldStatus))
                            || (org.apache.commons.lang3.StringUtils.isBlank(status) && org.apache.commons.lang3.StringUtils.isNotBlank(oldStatus))) {
                        continue;
                    } else if (org.apache.commons.lang3.StringUtils.isBlank(oldStatus)) {
                        // Any non-blank new status beats a blank old one without further checks.
                        reportProcessMap.put(reportProcessCombination, reportProcess);
                        continue;
                    }
                    // 新旧均有状态
                    if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) && BgTaskStateEnum.TEMPSAVE.getNumber().equals(oldStatus)) {
                        // Both temporary-save records come from dynamic reports, which supply the
                        // modify dates compared here; the later modify date wins and a tie keeps
                        // the old one.
                        Date modifyDate = reportProcess.getModifyDate();
                        Date modifyDate1 = oldReportProcess.getModifyDate();
                        // Strictly greater, so a new record with the same modify date does not
                        // replace the old one.
                        if (modifyDate.getTime() > modifyDate1.getTime()) {
                            reportProcessMap.put(reportProcessCombination, reportProcess);
                        }
                    } else if (!BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) && Integer.parseInt(status) > Integer.parseInt(oldStatus)) {
                        // 新的不为暂存且状态更大
                        Long submitEntity = reportProcess.getSubmitEntity();
                        // A numerically higher new status wins when both records were submitted by
                        // their own entity, when neither was, or when only the new one was; it
                        // loses only when the old one is the entity's own bill and the new one is
                        // not.
                        Long entityId = reportProcess.getEntityId();
                        Long oldSubmitEntity = oldReportProcess.getSubmitEntity();
                        Long oldEntityId = oldReportProcess.getEntityId();

                        // 两个单据均为本实体提交或均不是本实体提交时，取状态大的
                        boolean isOwnApproveBill = submitEntity.equals(entityId) && oldEntityId.equals(oldSubmitEntity);
                        // Submit entity and entity id are compared with equals, so both records
                        // are expected to carry a submit entity by this point.
                        boolean isParentApproveBill = !submitEntity.equals(entityId) && !oldEntityId.equals(oldSubmitEntity);

                        // Example: new status 3 submitted by its own entity over old status 2
                        // submitted by a parent keeps the new record through the second branch.
                        if (isOwnApproveBill || isParentApproveBill) {
                            reportProcessMap.put(reportProcessCombination, reportProcess);
                        } else if (submitEntity.equals(entityId)) {
                            // 只有新的是本实体的单据时取新的
                            reportProcessMap.put(reportProcessCombination, reportProcess);
                        }
                    } else if (!BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) && (Integer.parseInt(status) == Integer.parseInt(oldStatus))) {
                        // 都不为暂存 两个状态码一致分别判断
                        Long submitEntity = reportProcess.getSubmitEntity();
                        // With equal non-temporary status the same own-or-parent classification is
                        // applied, but the tie is broken by submit date instead of status.
                        Long entityId = reportProcess.getEntityId();
                        Long oldSubmitEntity = oldReportProcess.getSubmitEntity();
                        Long oldEntityId = oldReportProcess.getEntityId();

                        // 两个单据均为本实体提交或均不是本实体提交时，取提交时间最新的
                        boolean isOwnApproveBill = submitEntity.equals(entityId) && oldEntityId.equals(oldSubmitEntity);
                        boolean isParentApproveBill = !submitEntity.equals(entityId) && !oldEntityId.equals(oldSubmitEntity);

                        // In a matching classification the later submit date wins; a missing old
                        // submit date lets the new record win outright.
                        if (isOwnApproveBill || isParentApproveBill) {
                            Date submitDate = reportProcess.getSubmitDate();
                            Date oldSubmitDate = oldReportProcess.getSubmitDate();
                            // A record whose old submit date is null is replaced without comparing
                            // dates.
                            if (oldSubmitDate == null) {
                                reportProcessMap.put(reportProcessCombination, reportProcess);
                            } else if (submitDate.getTime() > oldSubmitDate.getTime()) {
                                reportProcessMap.put(reportProcessCombination, reportProcess);
                            }
                        } else if (submitEntity.equals(entityId)) {
                            reportProcessMap.put(reportProcessCombination, reportProcess);
                        }
                    }
                } else {
                    // First candidate for a key is stored unconditionally.
                    reportProcessMap.put(reportProcessCombination, reportProcess);
                }
            }
        }

        // Pushes each submitted status down to the records of the entity's descendants that exist
        // for the same template, period, data type and version.
        for (Map.Entry<String, ReportProcess> entry : reportProcessMap.entrySet()) {
            String key = entry.getKey();
            ReportProcess value = entry.getValue();

            Long entityId = value.getEntityId();
            String status = value.getStatus();
            // Records with no status or only a temporary save have nothing to propagate.
            if (org.apache.commons.lang3.StringUtils.isBlank(status) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)) {
                continue;
            }
            // Entities absent from the cache are skipped because their children cannot be
            // resolved.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
            if (member == null) {
                continue;
            }

            // The views recorded when the candidates were built decide which hierarchy each
            // push-down uses.
            Set<Long> orgViewIdSet = orgViewIdMap.get(key);

            if (CollectionUtils.isNotEmpty(orgViewIdSet)) {
                // 将审批单据的状态更新到下级实体
                for (Long orgViewId : orgViewIdSet) {

                    // Starts from the member's descendants in the default hierarchy using the
                    // ALL_EXCLUDE range of the entity dimension.
                    List<Member> children = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());

                    // A non-empty view id replaces the default list with the descendants inside
                    // that organisation view.
                    if (IDUtils.isNotEmptyLong(orgViewId)) {
                        // 非主视图时，需要取组织视图中子实体
                        children = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                    }

                    for (Member child : children) {

                        // The child key reuses every part of the parent's key except the entity;
                        // with the period id in the year position this mirrors the six-part key
                        // used elsewhere.
                        String childProcessStr = value.getModelId() + "#" + value.getTemplateId() + "#" + child.getId() + "#" + value.getPeriodId() + "#" + value.getDataTypeId() + "#" + value.getVersionId();
                        ReportProcess reportProcess = reportProcessMap.get(childProcessStr);
                        if (reportProcess == null) {
                            continue;
                        }
                        // A child that already has its own bill and a modify date keeps its own
                        // status; only children without those get the parent's values.
                        if (IDUtils.isNotEmptyLong(reportProcess.getApproveBillId()) && reportProcess.getModifyDate() != null) {
                            continue;
                        }

                        // Submit date, entity and user, status and bill id are copied from the
                        // parent; creator and modifier fields of the child are left as they were.
                        reportProcess.setSubmitDate(value.getSubmitDate());
                        reportProcess.setSubmitEntity(value.getSubmitEntity());
                        reportProcess.setSubmitUser(value.getSubmitUser());

                        reportProcess.setStatus(value.getStatus());
                        reportProcess.setApproveBillId(value.getApproveBillId());
                    }
                }
            }

        }

        // 与数据库中已有的汇报进度比较，已有的更新，没有的新增

        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId);
        // Stored records for the model keyed by combination, used to decide between insert and
        // update for each final record.
        Map<String, ReportProcess> reportProcessMap1 = ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        // Insert rows use ReportProcess's own parameter layout; update rows follow the column
        // order of the update statement below.
        List<Object[]> addParams = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);

        for (Map.Entry<String, ReportProcess> entry : reportProcessMap.entrySet()) {
            ReportProcess value = entry.getValue();
            ReportProcess reportProcess = reportProcessMap1.get(entry.getKey());

            if (reportProcess != null) {
                // The last element is the stored record's id, matching the where fid placeholder,
                // while the other values come from the rebuilt record.
                updateParams.add(new Object[]{value.getStatus(), value.getApproveBillId(), value.getModifier(), value.getModifyDate(),
                        value.getSubmitUser(), value.getSubmitDate(), value.getSubmitEntity(), reportProcess.getId()});
            } else {
                // New combinations are inserted with the layout returned by getAddParams, which
                // must line up with getAddSql.
                Object[] insertParams = value.getAddParams();
                addParams.add(insertParams);
            }
        }

        // Inserts run regardless of isUpdate, so missing progress rows are always created.
        if (CollectionUtils.isNotEmpty(addParams)) {
            StringBuilder addSql = ReportProcess.getAddSql();
            DB.executeBatch(DBRoute.of("epm"), addSql.toString(), addParams);
        }

        // Existing rows are rewritten only when the caller asks for it; otherwise their status and
        // staff stay untouched.
        if (isUpdate) {
            if (CollectionUtils.isNotEmpty(updateParams)) {
                // Rows whose stored status is '9' are excluded by the where clause and keep their
                // current values.
                DB.executeBatch(
                        DBRoute.of("epm"),
                        "update t_eb_reportprocess set fstatus = ?, fapprovebill = ?, fmodifier = ?, fmodifydate = ?, fsubmituser = ?," +
                                "fsubmitdate = ?, fsubmitentity = ? where fid = ? and fstatus != '9'",
                        updateParams);
            }
        }
    }

    /**
     * Returns ids of every model whose report type is '7', an empty set when there are none, for
     * callers that repair models one by one.
     */
    public Set<Long> getAllBgmModelIdSet() {
        // 只处理报表类型为预算管理（7）的模型
        Set<Long> result = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_model where freporttype = '7'");
        try (DataSet dataSet = DB.queryDataSet("getAllBgmModel", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fid = next.getLong("fid");
                result.add(fid);
            }
        }
        return result;
    }


    /**
     * 删除重复的汇报进度数据
     *
     * @param modelId 模型id
     */
    public void removeRepeatReportProcess(Long modelId) {

        // Insertion order is kept so groups are processed in the order the duplicate query
        // returned them.
        Map<String, List<ReportProcess>> map = new LinkedHashMap<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Finds key combinations of the model that occur on more than one stored row; the model
        // filter is applied in the having clause after grouping.
        sqlBuilder.append("select fmodel, ftemplate, fentity, fdatatype, fversion, fperiod from t_eb_reportprocess group by fmodel, ftemplate, fentity, fdatatype, fversion, fperiod" +
                " having count(fid) > 1 and fmodel = ?", modelId);
        // 模型、模板、实体、数据类型、版本、期间相同
        try (DataSet ds = DB.queryDataSet("queryRepeatReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Long fmodel = next.getLong("fmodel");
                Long ftemplate = next.getLong("ftemplate");
                Long fentity = next.getLong("fentity");
                Long fdatatype = next.getLong("fdatatype");
                Long fversion = next.getLong("fversion");
                Long fperiod = next.getLong("fperiod");

                // Array order follows the placeholders of the detail query: template, entity,
                // period, data type, version, model.
                createReportProcessForDelete(map, new Object[]{ftemplate, fentity, fperiod, fdatatype, fversion, fmodel});
            }
        }
        // 待删除的汇报进度id
        Set<Long> toDeleteIdSet = new HashSet<>(16);

        // Within each duplicate group, rows in temporary save, underway or completed status are
        // all kept, while rows in any other status are reduced to at most one.
        for (Map.Entry<String, List<ReportProcess>> entry : map.entrySet()) {
            List<ReportProcess> value = entry.getValue();
            // 先判断是否存在非未开始的状态进度
            boolean flag = false;
            // Zero marks that no other-status row has been kept yet.
            Long retainId = 0L;

            // Example: statuses other, other, underway keep the first other row, delete the
            // second, then also delete the first because an underway row exists.
            for (ReportProcess reportProcess : value) {
                if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else {
                    // The first other-status row is kept for now and each further one is queued
                    // for deletion.
                    if (IDUtils.isEmptyLong(retainId)) {
                        retainId = reportProcess.getId();
                    } else {
                        toDeleteIdSet.add(reportProcess.getId());
                    }
                }
            }

            // When the group also holds a temporary-save, underway or completed row, the kept
            // other-status row is deleted as well; a group with several such rows deletes none of
            // them.
            if (flag && IDUtils.isNotEmptyLong(retainId)) {
                // 若存在其他状态的则删除未开始的汇报数据
                toDeleteIdSet.add(retainId);
            }
        }

        // One delete statement removes every queued id; nothing runs when no row qualified.
        if (CollectionUtils.isNotEmpty(toDeleteIdSet)) {
            SqlBuilder sqlBuilder1 = new SqlBuilder();
            sqlBuilder1.append("delete from t_eb_reportprocess where ");
            sqlBuilder1.appendIn(" fid ", toDeleteIdSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder1);
        }
    }

    /**
     * 根据汇报进度的组合唯一键将每个汇报进度分组
     */
    private void createReportProcessForDelete(Map<String, List<ReportProcess>> map, Object[] param) {

        // Reads every row of one duplicated key combination, with param supplying the six values
        // in placeholder order.
        try (DataSet dataSet = DB.queryDataSet("queryToDeleteRepeatProcess", DBRoute.of("epm"), "select fid, fstatus, fmodel, ftemplate, fentity, fdatatype, fversion, fperiod from t_eb_reportprocess where ftemplate = ? and fentity = ? and fperiod = ? and fdatatype = ? and fversion = ? and fmodel = ?", param)) {
            while (dataSet != null && dataSet.hasNext()) {

                Row next1 = dataSet.next();
                Long fid1 = next1.getLong("fid");
                String fstatus1 = next1.getString("fstatus");
                Long fmodel1 = next1.getLong("fmodel");
                Long ftemplate1 = next1.getLong("ftemplate");
                Long fentity1 = next1.getLong("fentity");
                Long fdatatype1 = next1.getLong("fdatatype");
                Long fversion1 = next1.getLong("fversion");
                Long fperiod1 = next1.getLong("fperiod");
                // Only id, status and the six key fields are filled, which is all the grouping and
                // the delete rules read.
                ReportProcess reportProcess = new ReportProcess();
                reportProcess.setId(fid1);
                reportProcess.setStatus(fstatus1);
                reportProcess.setModelId(fmodel1);
                reportProcess.setTemplateId(ftemplate1);
                reportProcess.setEntityId(fentity1);
                reportProcess.setDataTypeId(fdatatype1);
                reportProcess.setVersionId(fversion1);
                reportProcess.setPeriodId(fperiod1);

                // Rows are grouped by their combination key, so one call usually adds or extends a
                // single group in the shared map.
                List<ReportProcess> reportProcesses = map.computeIfAbsent(reportProcess.getReportProcessCombination(), t -> new ArrayList<>(16));
                reportProcesses.add(reportProcess);
            }
        }
    }
}
