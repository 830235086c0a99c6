/*
 * Finds what refers to given report process instances, and filters report process IDs by whether
 * their template and entity pair is referenced. getReportProcessQuote loads the instances and
 * builds a lookup map keyed by their combination string. It matches task process rows against that
 * map to make TASK quotes. It then regenerates report processes for each scheme assignment's
 * period, data type and version set and matches them against the same map to make REPORT quotes.
 * filterReportProcessByProcessType builds "template_entity" keys per instance, fills a set of
 * referenced keys through one of two private helpers, and returns the instance IDs whose key is in
 * that set; all working maps are local to each call.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表流程引用关系获取服务
 */
public class ReportProcessQuoteService {

    private static final Log log = LogFactory.getLog(ReportProcessQuoteService.class);

    /**
     * Eagerly created singleton; the instance keeps no per-call state, so callers share it through
     * getInstance.
     */
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return ReportProcessQuoteService.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private ReportProcessQuoteService() {
    }

    /**
     * 根据报表流程定义ID获取对应的各类引用关系
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIdSet,
                                                                               Long modelId) {
        // Entries are created lazily per process type, so a type appears as a key only when at
        // least one quote of that type was found; empty or missing input returns this empty map,
        // never null.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportProcessIdSet)) {
            return result;
        }
        // A null or empty model ID stops here because every later query filters by model.
        if (IDUtils.isEmptyLong(modelId)) {
            return result;
        }
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIdSet);
        if (reportProcessList.isEmpty()) {
            return result;
        }
        // Distinct IDs narrow the queries below; they are applied independently, so a row may mix
        // values from different instances, and the exact combination key filters those rows out
        // later.
        Set<Long> templateIds = new HashSet<>(reportProcessList.size());
        Set<Long> periodIds = new HashSet<>(reportProcessList.size());
        Set<Long> datatypeIds = new HashSet<>(reportProcessList.size());
        Set<Long> versionIds = new HashSet<>(reportProcessList.size());
        reportProcessList.forEach(e -> {
            templateIds.add(e.getTemplateId());
            periodIds.add(e.getPeriodId());
            datatypeIds.add(e.getDataTypeId());
            versionIds.add(e.getVersionId());
        });
        // 定义一个临时的map 为了方便查找
        Map<String, ReportProcess> reportProcessMap = ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        // Task processes are limited to the model's templates and to task lists whose year, data
        // type and version fall in the collected sets; template IDs are not used in this filter.
        QFilter filter = new QFilter("template.model.id", "=", modelId);
        filter.and(new QFilter("task.tasklist.year.id", "in", periodIds));
        filter.and(new QFilter("task.tasklist.datatype.id", "in", datatypeIds));
        filter.and(new QFilter("task.tasklist.version.id", "in", versionIds));


        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess",
                "id, task.id, task.tasklist.year.id, task.tasklist.datatype.id, task.tasklist.version.id, org.id, orgview.id, template.id, task.tasklist.id",
                filter.toArray());
        // Reused for each row and again in the REPORT loop below.
        String str = "";
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                long periodId = dynamicObject.getLong("task.tasklist.year.id");
                long dataTypeId = dynamicObject.getLong("task.tasklist.datatype.id");
                long versionId = dynamicObject.getLong("task.tasklist.version.id");
                long orgId = dynamicObject.getLong("org.id");
                long orgViewId = dynamicObject.getLong("orgview.id");
                long templateId = dynamicObject.getLong("template.id");
                long taskListId = dynamicObject.getLong("task.tasklist.id");
                long taskIdLong = dynamicObject.getLong("task.id");
                long taskProcessId = dynamicObject.getLong("id");
                // modelid# templateId # orgId # periodId # dataTypeId # versionId
                str = modelId + "#" + templateId + "#" + orgId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
                if (reportProcessMap.containsKey(str)) {
                    ReportProcess reportProcess = reportProcessMap.get(str);
                    // Several task processes can match the same instance, so each match adds its
                    // own quote.
                    Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.TASK, t -> new HashSet<>(16));
                    // The TASK quote carries the matched instance's ID, the task list ID, the task
                    // process ID and the org view ID; the task ID is stored separately as the
                    // report or task ID.
                    ReportProcessQuote reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.TASK, reportProcess.getId(), taskListId, taskProcessId, orgViewId);
                    reportProcessQuote.setReportOrTaskIdLong(taskIdLong);/*任务*/
                    sourceSet.add(reportProcessQuote);
                }
            }
        }

        // Scheme assignments of the model are read for the same period, data type and version
        // sets; those with applyscope "2" are excluded.
        QFilter schemeFilter = new QFilter("model", "=", modelId);
        schemeFilter.and("applyscope", "!=", "2");
        schemeFilter.and("year.id", "in", periodIds);
        schemeFilter.and("datatype.id", "in", datatypeIds);
        schemeFilter.and("version.id", "in", versionIds);
        // 获取可以利用的引用关系  获取所有的报表方案
        DynamicObjectCollection schemeAssignCollection = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme.id, scheme.orgview.id, year.id, datatype.id, version.id", schemeFilter.toArray());
        // Without assignments only TASK quotes, if any, are returned.
        if (CollectionUtils.isEmpty(schemeAssignCollection)) {
            return result;
        }
        // key 方案 value 方案下全部的期间版本 ID
        Map<Long, List<Long[]>> schemePdvMap = new HashMap<>(16);
        // key 方案  value 方案分配ID
        Map<Long, Long> schemeAssignMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : schemeAssignCollection) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            long schemeAssignId = dynamicObject.getLong("id");
            List<Long[]> listIDs = schemePdvMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            // Positional layout used later: 0 period, 1 data type, 2 version, 3 assignment ID.
            Long[] ids = new Long[]{periodId, dataTypeId, versionId, schemeAssignId};
            listIDs.add(ids);
            // A scheme assigned to several period, data type and version sets keeps only the last
            // assignment ID seen in this map; REPORT quotes take the ID stored with each set.
            schemeAssignMap.put(schemeId, schemeAssignId);
        }
        // 下面是获取方案下的实例  找出每个方案下对应的报表模板
        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityListMap = new HashMap<>(16);
        // 查询可控的组织范围需要借助组织树
        QFilter templateOrgFilter = new QFilter("templatetype", "!=", "1");
        // Only template org rows for the assigned schemes and for templates of the requested
        // instances are read; rows with templatetype "1" are left out.
        templateOrgFilter.and("scheme", "in", schemePdvMap.keySet());
        templateOrgFilter.and("template.id", "in", templateIds);
        // If this returns nothing, no scheme has template entries and no REPORT quotes are
        // produced.
        DynamicObjectCollection templateOrg = QueryServiceHelper.query("eb_templateorg",
                "scheme.id, scheme.orgview.id, template.id, org.id,orgrange",
                templateOrgFilter.toArray());
        // schemeId  schemeViewId  这里需要注意 不同的方案对应的orgviewId 可能是不同的
        Map<Long, Long> schemeViewIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : templateOrg) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long templateId = dynamicObject.getLong("template.id");
            long orgId = dynamicObject.getLong("org.id");
            // orgId 正常还需要借助维度成员上下级关系 获取真正的控制范围
            Integer orgrange = dynamicObject.getInt("orgrange");
            Long orgViewId = dynamicObject.getLong("scheme.orgview.id");
            // The org view comes from the scheme itself, so every row of one scheme writes the
            // same value.
            schemeViewIdMap.put(schemeId, orgViewId);
            // The org range is passed on as read; it decides how far the org is expanded when
            // instances are generated.
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityListMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);
        }
        for (Map.Entry<Long, List<Long[]>> entry : schemePdvMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Long[]> value = entry.getValue();
            for (Long[] ids : value) {
                // Schemes whose templates are not among the requested ones have no entry and are
                // skipped for every set.
                List<TemplateEntityDto> templateEntityDtos = schemeTemplateEntityListMap.get(schemeId);
                // The double negation skips a null or empty list.
                if (!CollectionUtils.isNotEmpty(templateEntityDtos)) {
                    continue;
                }
                // One request per scheme and period, data type and version set, covering all
                // template and org entries of that scheme.
                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, schemeViewIdMap.get(schemeId), ids[0], ids[1], ids[2], templateEntityDtos);
                // Disabled entities are included in the generated instances.
                baseRptProcessRequest.setHasDisableEntity(true);
                // 获取报表实例流程 这里是所有范围了
                List<ReportProcess> createdReportProcessList = ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest);
                for (ReportProcess reportProcess : createdReportProcessList) {
                    // The generated instance's combination is compared with the requested ones; on
                    // a match the quote uses the existing instance's ID, not the generated one's.
                    str = reportProcess.getReportProcessCombination();
                    if (reportProcessMap.containsKey(str)) {
                        ReportProcess existingReportProcess = reportProcessMap.get(str);
                        Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.REPORT, t -> new HashSet<>(16));
                        // Quote fields are the scheme ID, the assignment ID of this set and its
                        // org view; the scheme ID is also stored as the report or task ID.
                        ReportProcessQuote reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.REPORT, existingReportProcess.getId(), schemeId, ids[3], schemeViewIdMap.get(schemeId));
                        reportProcessQuote.setReportOrTaskIdLong(schemeId);/*方案*/
                        sourceSet.add(reportProcessQuote);
                    }
                }
            }
        }
        return result;
    }


    /**
     * 根据报表流程定义ID获取对应的各类引用关系
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId,
                                                                               Long modelId) {
        // Wraps the single ID; a null ID is passed on as a one-element set.
        Set<Long> param = new HashSet<>(4);
        param.add(reportProcessId);
        return getReportProcessQuote(param, modelId);
    }


    /**
     * 根据引用方式筛选出报表流程
     */
    public Set<Long> filterReportProcessByProcessType(Set<Long> reportProcessIdSet, ProcessTypeEnum processTypeEnum, Long modelId) {
        // Any missing argument yields an empty set instead of an exception.
        if (CollectionUtils.isEmpty(reportProcessIdSet) || processTypeEnum == null || IDUtils.isEmptyLong(modelId)) {
            return new HashSet<>(16);
        }

        final int reportProcessSize = reportProcessIdSet.size();
        // 需要过滤实例最大限制验证
        int inMaxSize = HugeInConfig.inMaxSize();
        // The whole ID set goes into one "in" condition, so more IDs than the configured limit
        // raise a business exception carrying the count and the limit instead of being split into
        // batches.
        if (reportProcessSize > inMaxSize) {
            throw new KDBizException(ResManager.loadResFormat("需要过滤的报表实例个数%1超过in参数限制%2，请确认。","ReportProcessQuoteService_0", "epm-eb-common", reportProcessSize, inMaxSize));
        }

        // 返回的需要被过滤的数据
        Set<Long> filterReportProcessSet = new HashSet<>(reportProcessSize);

        // 根据报表实例信息需要反查出模板和实体id
        QFBuilder builder = new QFBuilder();

        // 需要重复利用的StringBuilder
        StringBuilder stringBuilder = new StringBuilder();

        // 模板id封装
        Set<Long> templateIdSet = new HashSet<>(reportProcessSize);
        // key ： 模板id_实体id  value ： 实例id（可能有多个重复的实例数据）
        Map<String, Set<Long>> reportProcessTemEntStrMap = new HashMap<>(reportProcessSize);

        builder.add("id", "in", reportProcessIdSet);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessByIds", "eb_reportprocess", "id,template,entity",
                builder.toArrays(), null)) {
            // Each instance row adds its template to the set and its ID under its
            // "template_entity" key.
            while (ds != null && ds.hasNext()) {
                // The shared builder must be cleared per row, or keys would run into each other.
                stringBuilder.setLength(0);
                Row row = ds.next();
                Long templateId = row.getLong("template");
                templateIdSet.add(templateId);

                // 封装可能有效的模板id和实体id
                String temEntStr = stringBuilder.append(templateId).append("_").append(row.getLong("entity")).toString();

                // Several instances can share one template and entity pair, so the value is a set
                // and all of them are returned together.
                Set<Long> temEntStrSet = reportProcessTemEntStrMap.computeIfAbsent(temEntStr, f -> new HashSet<>(16));
                temEntStrSet.add(row.getLong("id"));
            }
        }

        // None of the IDs exists as a report process, so nothing can be filtered.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            log.info("templateIdSet is empty");
            return filterReportProcessSet;
        }

        // key : 模板id_实体id
        Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
        // 根据引用方式获取被引用的模板和实体数据
        if (ProcessTypeEnum.REPORT == processTypeEnum) {
            // The REPORT path reads every scheme assignment of the model and ignores the collected
            // template IDs; any other process type leaves the set empty and the result empty.
            getExistTemEntStrSetByReport(modelId, existTemEntStrSet);
        } else if (ProcessTypeEnum.TASK == processTypeEnum) {
            // 查询模板和实体实例被任务引用情况
            getExistTemEntStrSetByTask(templateIdSet, existTemEntStrSet);
        }
        log.info("existTemEntStrSet:{} ,reportProcessTemEntStrMap:{}", existTemEntStrSet, reportProcessTemEntStrMap);
        for (Map.Entry<String, Set<Long>> entry : reportProcessTemEntStrMap.entrySet()) {
            String tmpEntStr = entry.getKey();
            // Plain string match, so both sides must build keys as template ID, underscore, org or
            // entity ID.
            if (existTemEntStrSet.contains(tmpEntStr)) {
                filterReportProcessSet.addAll(entry.getValue());
            }
        }
        log.info("filterReportProcessSet:{}", filterReportProcessSet);
        return filterReportProcessSet;
    }


    /**
     * 任务引用方式
     */
    private void getExistTemEntStrSetByTask(Set<Long> templateIdSet, Set<String> existTemEntStrSet) {
        // A null target set is ignored rather than created, since results go only into the
        // caller's set.
        if (CollectionUtils.isEmpty(templateIdSet) || existTemEntStrSet == null) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        // Task processes are selected by template only, with no model or period condition.
        builder.add("template", "in", templateIdSet);
        // 需要重复利用的StringBuilder
        StringBuilder stringBuilder = new StringBuilder();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTaskProcessByTemplateIds", "eb_taskprocess",
                "template,org", builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                // Every task process row adds "template_org", e.g. template 10 with org 20 adds
                // "10_20".
                existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_").append(row.getLong("org")).toString());
            }
        }
    }

    /**
     * 报表方案应用组织
     */
    private void getExistTemEntStrSetByReport(Long modelId, Set<String> existTemEntStrSet) {
        // Without a model ID there are no schemes to read and the set stays unchanged.
        if (IDUtils.isEmptyLong(modelId) || existTemEntStrSet == null) {
            return;
        }
        QFBuilder builder = new QFBuilder();

        // 需要重复利用的StringBuilder
        StringBuilder stringBuilder = new StringBuilder();

        // 根据模型ID找出所有的的报表方案
        builder.add("model", "=", modelId);
        // 报表方案
        Set<Long> assignSchemeSet = new HashSet<>(16);
        // key : 方案ID value : 方案对应的组织视角ID
        Map<Long, Long> schemeOrgViewIdMap = new HashMap<>(16);
        // A scheme assigned several times appears in several rows; the set removes duplicates and
        // the map keeps one org view per scheme.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querySchemeAssignByModelId", "eb_schemeassign",
                "scheme,scheme.orgview", builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                assignSchemeSet.add(row.getLong("scheme"));
                schemeOrgViewIdMap.put(row.getLong("scheme"), row.getLong("scheme.orgview"));
            }
        }
        // No assigned schemes means no scheme templates reference any entity.
        if (CollectionUtils.isEmpty(assignSchemeSet)) {
            return;
        }

        // Clearing drops the model condition, so the second query filters by scheme only.
        builder.clear();
        builder.add("scheme", "in", assignSchemeSet);
        // key : 【应用组织】_【组织视图】_【下钻层级】 value : 应用组织下的下级组织id
        Map<String, List<Long>> orgRangeMap = new HashMap<>(16);

        // The model cache resolves org members and their subordinates in the Entity dimension.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryRptTemplateOrgBySchemeIds", "eb_templateorg", "scheme,template,org,orgrange",
                builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                Long org = row.getLong("org");
                // The scheme's org view comes from the first query, since template org rows are
                // read without it.
                Long orgView = schemeOrgViewIdMap.get(row.getLong("scheme"));
                String orgRange = row.getString("orgrange");
                // Example: org 7, view 8, range "2" give "7_8_2"; rows sharing this key reuse one
                // expansion instead of querying the cache again.
                String orgRangeKey = stringBuilder.append(org).append("_").append(orgView).append("_").append(orgRange).toString();
                List<Long> orgList = null;
                if (orgRangeMap.containsKey(orgRangeKey)) {
                    orgList = orgRangeMap.get(orgRangeKey);
                } else {
                    // The org is looked up by ID within the scheme's org view; a missing member
                    // skips the row and nothing is cached, so a later row with the same key tries
                    // again.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgView, org);
                    if (member == null) {
                        // 异常数据  这里模板的应用组织 不存在。跳过
                        continue;
                    }
                    // The range string is parsed as an int, so a null or non-numeric orgrange
                    // throws NumberFormatException and ends the whole call.
                    List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgView, member.getNumber(),
                            Integer.parseInt(orgRange));
                    // An empty expansion is skipped without caching, so stored lists are never
                    // empty.
                    if (CollectionUtils.isEmpty(members)) {
                        // 异常数据  这里模板的应用组织 不存在。跳过
                        continue;
                    }
                    // Only member IDs are kept, as the keys need org IDs.
                    orgList = members.stream().map(BaseCache::getId).collect(Collectors.toList());
                    orgRangeMap.put(orgRangeKey, orgList);
                }
                // Guard for cached lists; by the rule above they are not empty, so this does not
                // trigger for them.
                if (CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
               // Every org in the expanded range adds its own "template_org" key for this row's
               // template.
               for (Long orgId : orgList) {
                   stringBuilder.setLength(0);
                   existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_").append(orgId).toString());
               }
            }
        }
    }

}
