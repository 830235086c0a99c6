/*
 * Finds the report-process rows for a model and business model that match given dimension-member
 * combinations, and returns them as ReportProcessPojo objects. getReportProcessIds turns member
 * codes into member ids through the model cache. It collects template distributions from report
 * schemes or from task lists, then reads variable bindings for those schemes or lists. It asks the
 * MemberQuoteService to narrow the template set, queries t_eb_reportprocess by entity and
 * template, and builds one pojo per row and matching distribution. DataTracking carries the
 * caller's input and may gain an assignId during the call. TemplateDist carries the ids of one
 * template distribution.
 */
package kd.epm.eb.common.sdk.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * ReportSDKUtils
 * 报表SDK帮助类
 */
public class ReportSDKUtils {

    private static final Log log = LogFactory.getLog(ReportSDKUtils.class);

    /**
     * Input to getReportProcessIds. modelId and busModelId must both be set and members must be
     * non-empty, otherwise the call returns an empty list.
     */
    public static class DataTracking {
        public Long modelId = null;
        public Long busModelId = null;

        // EB_TASKLIST
        public Long taskListId = null;
        // EB_RPTSCHEME
        public Long rptSchemaId = null;
        /**
         * budgetPeriodId, dataTypeId and versionId are read only by queryVariable, together with
         * rptSchemaId, to look up a scheme assignment.
         */
        public Long budgetPeriodId = null;
        public Long versionId = null;
        public Long dataTypeId = null;
        /**
         * May be written by queryVariable: when it is null and the scheme, period, data type and
         * version are all set, it is filled from t_eb_schemeassign, so the caller's object
         * changes.
         */
        public Long assignId = null;

        // 维度成员 Map<维度编码,成员编码>
        public List<Map<String, String>> members;
    }

    /**
     * One template assignment read from a report scheme or a saved task. Whether taskListId is set
     * later decides if the row is reported as TASK or REPORT.
     */
    public static class TemplateDist {
        public Long templateId = null;
        /**
         * True when the scheme row had no ftemplateid and the id came from fapplytemplateid.
         */
        public boolean isAppleTemplate = false;
        public Long viewId = null;
        public Long orgId = null;
        /**
         * The default applies only to distributions that are never read from a table row; both
         * query paths overwrite it with forgrange.
         */
        public int range = RangeEnum.ONLY.getIndex();

        // EB_TASKLIST
        public Long taskListId = null;
        // EB_TASK or EB_RPTSCHEME
        public Long taskId = null;
    }

    /**
     * The class holds no instance fields, so each call returns a fresh, interchangeable instance.
     */
    public static ReportSDKUtils get() {
        return new ReportSDKUtils();
    }

    /**
     * 获取指定成员范围的报表处理对象
     *
     * @return 不限制数量，调用方需要注意
     */
    @SuppressWarnings("deprecation")
    public List<ReportProcessPojo> getReportProcessIds(@NotNull ReportSDKUtils.DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, ProcessTypeEnum processTypeEnum) {
        // Missing model ids or an empty member list return an immutable empty list instead of
        // throwing.
        if (IDUtils.isNull(dataTracking.modelId) || IDUtils.isNull(dataTracking.busModelId)
                || dataTracking.members == null || dataTracking.members.isEmpty()) {
            return Collections.emptyList();
        }
        // 匹配所有维度，包括非这组维度的成员匹配
        Map<String, Set<Long>> memberIdMap = Maps.newHashMapWithExpectedSize(64);
        // One map per entry of dataTracking.members, keyed by dimension id, handed later to
        // filterQuote so it sees each combination separately.
        List<Map<Long, Long>> dimMemberIds = new ArrayList<>(dataTracking.members.size());
        // View ids keyed by dimension number; each member code is resolved inside the view
        // configured for its dimension in this business model.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
        // Example: {"Entity":"E01","Version":"V1"} adds E01's id to memberIdMap["Entity"] and V1's
        // id to memberIdMap["Version"], and adds {entityDimId→E01 id, versionDimId→V1 id} to
        // dimMemberIds. A code not found in its view is dropped from both.
        dataTracking.members.forEach(_member -> {
            Map<Long, Long> dimMemberId = new HashMap<>(_member.size());
            dimMemberIds.add(dimMemberId);
            for (Map.Entry<String, String> entry : _member.entrySet()) {
                Dimension _dimension = modelCache.getDimension(entry.getKey());
                Long _viewId = viewIds.get(_dimension.getNumber());
                Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
                if (tmpMember != null) {
                    // memberIdMap is keyed by the caller's dimension key, not the dimension id, so
                    // the later "Entity" lookup depends on callers using that exact key.
                    Set<Long> _memberIds = memberIdMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                    _memberIds.add(tmpMember.getId());
                    dimMemberId.put(_dimension.getId(), tmpMember.getId());
                }
            }
        });
        // Entity ids gathered from every combination; they later limit the report-process query
        // with an IN clause.
        Set<Long> entityIds = memberIdMap.get("Entity");
        if (entityIds == null || entityIds.isEmpty()) {
            // 必须指定组织维度
            throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
        }
        /** 查询所有允许经过指定成员编码查询的流程 */
        // 模板，任务，分配的 ID
        List<TemplateDist> templateDists = new LinkedList<>();
        // Any other process type leaves templateDists empty, so no template ids are sent and the
        // result is an empty list.
        if (ProcessTypeEnum.REPORT == processTypeEnum) {
            templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
        } else if (ProcessTypeEnum.TASK == processTypeEnum) {
            templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
        }

        // Task distributions contribute their task list id; scheme distributions have no task
        // list, so their taskId, which is the scheme id, is used. Example: (taskListId 10, taskId
        // 20) gives 10, and (taskListId null, taskId 30) gives 30.
        Set<Long> taskListOrRptSchemaIds = templateDists.stream()
                .filter(t -> IDUtils.isNotNull(t.taskId))
                .map(t -> IDUtils.isNotNull(t.taskListId) ? t.taskListId : t.taskId)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Map from variable number to member id, passed to filterQuote together with the
        // templates.
        Map<Long, Long> variableMap = queryVariable(dataTracking, taskListOrRptSchemaIds);

        // Ordered and de-duplicated. The same set is later narrowed in place by the filterQuote
        // result.
        Set<Long> templateIds = templateDists.stream()
                .map(t -> t.templateId)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Several distributions can share one template (different schemes, tasks or orgs), so each
        // report-process row is later expanded once per entry here.
        Map<Long, List<TemplateDist>> templateDistMap = new HashMap<>(templateDists.size());
        templateDists.forEach(t -> {
            List<TemplateDist> _t = templateDistMap.computeIfAbsent(t.templateId, f -> new ArrayList<>());
            _t.add(t);
        });

        log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));
        // 模板信息
        Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
        // Only id, number and name are read; they fill the TemplatePojo.
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,number,name", new QFilter("id", "in", templateIds).toArray());
        if (templates != null) {
            // Keys come from the queried id column, so toMap sees no duplicate keys.
            templateMap = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        }
        /** 过滤部分不允许经过指定成员编码查询的流程 */
        // 过滤掉有制约关系的模板
        Object result = DispatchServiceHelper.invokeBizService(
                "epm", "eb", "MemberQuoteService",
                "filterQuote",
                new Object[]{dataTracking.modelId, dataTracking.busModelId, templateIds, variableMap, dimMemberIds});
        // Only a Set result narrows the templates; any other return value leaves templateIds
        // unchanged.
        if (result instanceof Set) {
            templateIds.retainAll((Set) result);
            log.info("ReportSDK-filter-template:" + JSON.toJSONString(templateIds));
        }
        /** 查询报表 */
        List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(64);
        // With no template left, the query is skipped and an empty list is returned.
        if (!templateIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, ");
            sql.append("ftemplate, ");
            sql.append("fentity, fversion, fdatatype, fperiod, fstatus ");
            // The query filters only by model, entity and template; version, data type and period
            // are read from each row, not matched against the input.
            sql.append("from t_eb_reportprocess where fmodel = ?", dataTracking.modelId);
            sql.append(" and ").appendIn("fentity", entityIds.toArray());
            sql.append(" and ").appendIn("ftemplate", templateIds.toArray());
            try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        // Each member is looked up in the model cache by id. Any member the cache
                        // does not return is left out of the pojo's member list below.
                        Member entity = modelCache.getMember("Entity", row.getLong("fentity"));
                        Member version = modelCache.getMember("Version", row.getLong("fversion"));
                        Member datatype = modelCache.getMember("DataType", row.getLong("fdatatype"));
                        Member period = modelCache.getMember("BudgetPeriod", row.getLong("fperiod"));
                        // A row whose template has no distribution produces no pojo.
                        List<TemplateDist> _templates = templateDistMap.get(row.getLong("ftemplate"));
                        if (_templates != null) {
                            for (TemplateDist _dist : _templates) {

                                ReportProcessPojo rptProc = new ReportProcessPojo();
                                // 报表处理
                                rptProc.setReportProcessIdLong(row.getLong("fid"));
                                // 任务ID/报表ID
                                rptProc.setReportOrTaskIdLong(_dist.taskId);
                                // 任务列表ID
                                rptProc.setTaskListIdLong(_dist.taskListId);
                                // 类型
                                if (IDUtils.isNotNull(rptProc.getTaskListIdLong())) {
                                    // A distribution with a task list becomes a TASK pojo only
                                    // when TASK was requested, otherwise it is skipped.
                                    if (ProcessTypeEnum.TASK != processTypeEnum) {
                                        continue;
                                    }
                                    rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
                                } else {
                                    // A distribution without a task list becomes a REPORT pojo
                                    // only when REPORT was requested.
                                    if (ProcessTypeEnum.REPORT != processTypeEnum) {
                                        continue;
                                    }
                                    rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
                                }
                                // 模板
                                rptProc.setTemplatePojo(new TemplatePojo());
                                rptProc.getTemplatePojo().setTemplateIdLong(_dist.templateId);
                                // The template id is always set; number and name stay unset if the
                                // template row was not found.
                                DynamicObject _template = templateMap.get(_dist.templateId);
                                if (_template != null) {
                                    rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number"));
                                    rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name"));
                                }
                                // 成员
                                rptProc.setMemberPojoList(new ArrayList<>(4));
                                // Members are added in the fixed order entity, version, data type,
                                // period.
                                if (entity != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(entity));
                                }
                                if (version != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(version));
                                }
                                if (datatype != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(datatype));
                                }
                                if (period != null) {
                                    rptProc.getMemberPojoList().add(MemberPojo.of(period));
                                }
                                // The status is copied as the raw fstatus string.
                                rptProc.setStatusString(row.getString("fstatus"));
                                // 本次截获对象
                                rptProcess.add(rptProc);
                                // Once more than 3000 pojos have been collected, this row's
                                // remaining distributions are skipped. The outer loop still moves
                                // on to the next row.
                                if (rptProcess.size() > 3000) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rows are not sorted. A list built from the SQL rows keeps the order the database
        // returned them in.
        return rptProcess;
    }

    /**
     * 通过报表方案获取模板分配
     */
    private List<TemplateDist> queryTemplateIdByReport(@NotNull ReportSDKUtils.DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Set<Long>> memberIdMap) {
        modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<Long> entityIds = memberIdMap.get(SysDimensionEnum.Entity.getNumber());
        /** 按报表处理参数过滤模板 */
        SqlBuilder sql = new SqlBuilder();
        sql.append("select s.fid, s.forgviewid, ");
        sql.append("t.ftemplateid, t.fapplytemplateid, t.forgid, t.forgrange ");
        sql.append("from t_eb_templateorg t join t_eb_rptscheme s on t.fschemeid = s.fid ");
        // Only scheme rows with fstatus '1' for this model and business range are included.
        sql.append("where s.fmodelid = ? and s.fbizrangeid = ? and s.fstatus = '1'", dataTracking.modelId, dataTracking.busModelId);

        // 指定报表方案，直接按方案限制
        if (IDUtils.isNotNull(dataTracking.rptSchemaId)) {
            // With a scheme id in the input, only that scheme's template-org rows are read;
            // otherwise every matching scheme is read.
            sql.append(" and s.fid = ?", dataTracking.rptSchemaId);
        }

        List<TemplateDist> templateDists = Lists.newLinkedList();
        try (DataSet ds = DB.queryDataSet("queryTemplateBySchema", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    TemplateDist templateDist = new TemplateDist();
                    templateDist.templateId = row.getLong("ftemplateid");
                    // A row without a direct template falls back to the applied template and marks
                    // the distribution with isAppleTemplate.
                    if (IDUtils.isNull(templateDist.templateId)) {
                        templateDist.templateId = row.getLong("fapplytemplateid");
                        templateDist.isAppleTemplate = true;
                    }
                    templateDist.viewId = row.getLong("forgviewid");
                    templateDist.orgId = row.getLong("forgid");
                    templateDist.range = row.getInteger("forgrange");
                    // For scheme distributions taskId holds the scheme id and taskListId stays
                    // null, which later makes them REPORT entries.
                    templateDist.taskId = row.getLong("fid");

                    templateDists.add(templateDist);
                }
            }
        }
        return templateDists;
    }

    /**
     * 通过任务列表和任务获取模板分配
     */
    @SuppressWarnings("deprecation")
    private List<TemplateDist> queryTemplateIdByTask(@NotNull ReportSDKUtils.DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Set<Long>> memberIdMap) {
        modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<Long> entityIds = memberIdMap.get(SysDimensionEnum.Entity.getNumber());
        /** 按任务列表模板 */
        Set<Long> taskListIds = new HashSet<>();
        SqlBuilder sql = new SqlBuilder();
        // Reads every task list of the model and business model; dataTracking.taskListId is not
        // used as a filter here.
        sql.append("select fid from t_eb_tasklist where fmodelid = ? and fbizmodelid = ?", dataTracking.modelId,
                dataTracking.busModelId);
        try (DataSet ds = DB.queryDataSet("queryTaskListId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    taskListIds.add(row.getLong("fid"));
                }
            }
        }
        // Without task lists there is nothing to query, so an empty immutable list is returned.
        if (taskListIds.isEmpty()) {
            return Collections.emptyList();
        }

        /** 按任务列表筛选已保存的任务 */
        sql = new SqlBuilder();
        // Keeps only tasks that have at least one t_eb_tasksave row with ftaskstatus '1' in the
        // same task lists.
        sql.append("select fid, ftasklistid from t_eb_task where ");
        sql.appendIn("ftasklistid", taskListIds.toArray());
        sql.append(" and fid in (select ftaskid from t_eb_tasksave where ");
        sql.appendIn("ftasklistid", taskListIds.toArray());
        sql.append(" and ftaskstatus = '1')");

        Map<Long, Long> taskIds = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("queryTaskId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Task id maps to its task list id, so each distribution below can carry its
                    // list id.
                    taskIds.put(row.getLong("fid"), row.getLong("ftasklistid"));
                }
            }
        }

        List<TemplateDist> templateDists = Lists.newLinkedList();
        if (!taskIds.isEmpty()) {
            /** 筛选出任务引用模板和组织 */
            sql = new SqlBuilder();
            // Each saved task row with status '1' is joined to its referenced templates; a task
            // with several templates yields one distribution per template.
            sql.append("select t.fid, t.ftaskid, t.forgid, t.forgrange, t.forgviewid, tt.ftemplateid from t_eb_tasksave t join t_eb_taskreftemplate tt on t.ftaskid = tt.fid where ");
            sql.appendIn("t.ftaskid", taskIds.keySet().toArray());
            sql.append(" and t.ftaskstatus = '1'");
            try (DataSet ds = DB.queryDataSet("queryTemplateByTask", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        TemplateDist templateDist = new TemplateDist();
                        templateDist.templateId = row.getLong("ftemplateid");
                        templateDist.viewId = row.getLong("forgviewid");
                        templateDist.orgId = row.getLong("forgid");
                        templateDist.range = row.getInteger("forgrange");
                        templateDist.taskId = row.getLong("ftaskid");
                        // Setting taskListId marks the distribution as a TASK entry in
                        // getReportProcessIds.
                        templateDist.taskListId = taskIds.get(templateDist.taskId);

                        templateDists.add(templateDist);
                    }
                }
            }
        }
        return templateDists;
    }

    private List<TemplateDist> queryTemplate(@NotNull ReportSDKUtils.DataTracking dataTracking) {
        List<TemplateDist> templateDists = Lists.newLinkedList();
        SqlBuilder sql = new SqlBuilder();
        // Reads non-read-only templates of the model whose dataset belongs to the business model.
        // Only templateId is set, so range keeps its default and taskId stays null.
        sql.append("select fid from t_eb_template where fmodelid = ? and fisreadonly = '0' and fdatasetid in (select fid from t_eb_dataset where fbizmodelid = ?)", dataTracking.modelId, dataTracking.busModelId);
        try (DataSet ds = DB.queryDataSet("queryTemplate", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    TemplateDist templateDist = new TemplateDist();
                    templateDist.templateId = row.getLong("fid");
                    templateDists.add(templateDist);
                }
            }
        }
        return templateDists;
    }

    private Map<Long, Long> queryVariable(DataTracking dataTracking, Set<Long> taskListOrRptSchemaIds) {
        Map<Long, Long> variableMap = Maps.newLinkedHashMap();
        // Task-level variables are read when the caller gave a task list or when distributions
        // supplied list or scheme ids.
        if (IDUtils.isNotNull(dataTracking.taskListId) || (taskListOrRptSchemaIds != null && !taskListOrRptSchemaIds.isEmpty())) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fvariablenumber, fvariablejsontext from t_eb_taskvariableset where ");
            // An explicit task list in the input takes precedence over the ids gathered from
            // distributions.
            if (IDUtils.isNotNull(dataTracking.taskListId)) {
                sql.append("fid = ?", dataTracking.taskListId);
            } else {
                sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
            }
            // 处理变量
            dealVariables(sql, variableMap);
        }
        // The assignment is looked up only when none was given and the scheme, period, data type
        // and version are all known.
        if (IDUtils.isNull(dataTracking.assignId)
                && IDUtils.isNotNull(dataTracking.rptSchemaId)
                && IDUtils.isNotNull(dataTracking.budgetPeriodId)
                && IDUtils.isNotNull(dataTracking.dataTypeId)
                && IDUtils.isNotNull(dataTracking.versionId)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid from t_eb_schemeassign ");
            sql.append("where fmodelid = ? and fbizrangeid = ? and fschemeid = ? and ");
            sql.append("fyearid = ? and fdatatypeid = ? and fversionid = ?", dataTracking.modelId,
                    dataTracking.busModelId, dataTracking.rptSchemaId, dataTracking.budgetPeriodId, dataTracking.dataTypeId, dataTracking.versionId);
            try (DataSet ds = DB.queryDataSet("queryAssign", BgBaseConstant.epm, sql)) {
                if (ds != null && ds.hasNext()) {
                    // Only the first matching row is used, and it is stored back on the caller's
                    // DataTracking.
                    dataTracking.assignId = ds.next().getLong("fid");
                }
            }
        }
        // Scheme variables are read after task variables, so a variable number present in both
        // ends up with the scheme variable's member id.
        if (IDUtils.isNotNull(dataTracking.assignId)) {
            if (taskListOrRptSchemaIds != null) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvariablenumber, fvariablejsontext from t_eb_schemevariable where ");
                if (IDUtils.isNotNull(dataTracking.assignId)) {
                    sql.append("fid = ?", dataTracking.assignId);
                } else {
                    sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
                }
                // 处理变量
                dealVariables(sql, variableMap);
            }
        }
        // Map from variable number to member id; empty when no condition above applied or no row
        // had a usable id.
        return variableMap;
    }

    @SuppressWarnings("deprecation")
    private void dealVariables(SqlBuilder sql, Map<Long, Long> variableMap) {
        // The caller's SqlBuilder must select fvariablenumber and fvariablejsontext.
        try (DataSet ds = DB.queryDataSet("queryRefVar", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String json = row.getString("fvariablejsontext");
                    // Rows with empty JSON are skipped.
                    if (StringUtils.isNotEmpty(json)) {
                        try {
                            // The JSON must be an object with an "id" entry. Rows whose text fails
                            // to parse, or whose id cannot be converted, are skipped through the
                            // empty catch.
                            Map<String, Object> memberMap = (Map<String, Object>) JSON.parseObject(json, Map.class);
                            if (memberMap != null) {
                                Object memberId = memberMap.get("id");
                                if (memberId != null) {
                                    // A later row with the same variable number overwrites the
                                    // earlier entry.
                                    variableMap.put(row.getLong("fvariablenumber"), IDUtils.toLong(memberId));
                                }
                            }
                        } catch (Exception e) {
                            // IGNORE
                        }
                    }
                }
            }
        }
    }
}
