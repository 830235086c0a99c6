/*
 * Reads, deletes and updates task dispatch records ("eb_taskdecompose_entity") and the task
 * fill-in process rows ("eb_taskprocess") that belong to sub-tasks and organizations. Each
 * dispatch record stores its organization path as a '|'-separated long number. Records also point
 * to a parent dispatch, so they form a tree. getTaskDecomposeRecord loads records and converts
 * each one through buildTaskDecomposeRecord, and several methods then keep only the records whose
 * path matches a trie built from caller-supplied paths. Other methods walk the parent links,
 * rebuild executor and supervisor collections, or repoint approve bills to a new executor. The
 * class holds no state beyond the separator constant.
 */
package kd.epm.eb.common.utils.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.tree.TrieNodeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaskDecomposeService {

    /**
     * Escaped pipe in regex form, because String.split takes a regex and a bare "|" would split
     * between every character. The same value is passed to TrieNodeUtils as its separator, so trie
     * segments and split segments line up.
     */
    private static final String SIGN = "\\|";

    /**
     * A new object is returned on every call; since there are no instance fields, any two
     * instances behave the same.
     */
    public static TaskDecomposeService getInstance() {
        return new TaskDecomposeService();
    }

    /**
     * 查询任务下发信息
     *
     * @param qFilter
     * @return
     */
    public List<TaskDecomposeRecord> getTaskDecomposeRecord(QFilter qFilter, Long modelId) {
        List<TaskDecomposeRecord> taskDecomposeRecords = new ArrayList<>(16);
        // The model cache is resolved once and reused for every record, so the root-organization
        // lookup in buildTaskDecomposeRecord does not re-fetch it per row.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String selectFields = "id,org,task,status,modifier,modifydate,manager,supervisors,executors,parentdecompose,model,orgview,longnumber";
        // Full entities are loaded rather than flat query rows because the converter reads the
        // executors and supervisors collections and reference ids such as "org.id". No match
        // yields an empty list, not null.
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_taskdecompose_entity",
                selectFields,
                qFilter.toArray());
        if (query.length > 0) {
            for (DynamicObject object : query) {
                TaskDecomposeRecord taskDecomposeRecord = buildTaskDecomposeRecord(object, modelCacheHelper);
                taskDecomposeRecords.add(taskDecomposeRecord);
            }
        }
        return taskDecomposeRecords;
    }

    /**
     * 删除任务关联的下发记录
     *
     * @param subTaskIds
     * @param decomposeLongNumbers
     * @param modelId
     * @param includeSelf
     */
    public void deleteTaskDecomposeDispatchRecord(Set<Long> subTaskIds,
                                                  Set<String> decomposeLongNumbers,
                                                  Long modelId,
                                                  boolean includeSelf) {
        // All records of the given sub-tasks are loaded first and then filtered in memory by path,
        // so the database filter only narrows by task.
        QFilter qFilter = new QFilter("task", "in", subTaskIds);
        List<TaskDecomposeRecord> taskDecomposeRecord = getTaskDecomposeRecord(qFilter, modelId);
        Set<Long> needDeleteRecordIds = new HashSet<>(16);
        // With includeSelf, a record is deleted when TrieNodeUtils.search accepts its path against
        // the trie of given paths. Without it, the prefix test below deletes only records strictly
        // beneath a given path.
        if (includeSelf) {
            TrieNodeUtils.TrieNode root = new TrieNodeUtils.TrieNode();
            for (String number : decomposeLongNumbers) {
                TrieNodeUtils.insert(number, root, SIGN, false);
            }
            for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
                if (TrieNodeUtils.search(decomposeRecord.getDecomposeOrgLongNumber(), root, SIGN, false)) {
                    needDeleteRecordIds.add(decomposeRecord.getId());
                }
            }
        } else {
            for (TaskDecomposeRecord record : taskDecomposeRecord) {
                String decomposeOrgLongNumber = record.getDecomposeOrgLongNumber();
                // Long numbers end with '|' (e.g. "|A|B|"), so the prefix test stops at the separator:
                // "|A|B|" matches "|A|B|C|" but not "|A|BC|", and a record equal to a given path is
                // excluded so the dispatching org itself is kept.
                if (decomposeLongNumbers.stream().anyMatch(e -> decomposeOrgLongNumber.startsWith(e) && !decomposeOrgLongNumber.equals(e))) {
                    needDeleteRecordIds.add(record.getId());
                }
            }
        }

        // The delete is skipped when nothing matched, so no delete is issued with an empty id
        // list.
        if (needDeleteRecordIds.size() > 0) {
            DeleteServiceHelper.delete("eb_taskdecompose_entity", new QFilter("id", "in", needDeleteRecordIds).toArray());
        }
    }

    public void deleteTaskDecomposeDispatchRecord(Long subTaskId,
                                                  Set<String> decomposeLongNumbers,
                                                  Long modelId) {
        // Single-task form that always passes includeSelf=false: records at the given paths
        // survive and only those dispatched further down are removed.
        deleteTaskDecomposeDispatchRecord(Sets.newHashSet(subTaskId), decomposeLongNumbers, modelId, false);
    }

    /**
     * 删除下发关联记录
     *
     * @param decomposeIds      被移除的下发id
     * @param queryRangeQFilter 查询范围
     */
    public void deleteToLinkDecomposeRecord(List<Long> decomposeIds, QFilter queryRangeQFilter) {
        // Only id and parent are read, and child ids are grouped under their parent id. Example:
        // rows (id 2, parent 1) and (id 3, parent 2) give {1:[2], 2:[3]}. Only records inside the
        // caller's range filter can be reached.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "parentdecompose,id", queryRangeQFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, Set<Long>> decomposeIdsMap = new HashMap<>(16);
            for (DynamicObject object : query) {
                long id = object.getLong("id");
                long parentDecompose = object.getLong("parentdecompose");
                Set<Long> childIds = decomposeIdsMap.computeIfAbsent(parentDecompose, e -> new HashSet<>(5));
                childIds.add(id);
            }
            // The result holds descendants of the given ids, not the given ids themselves. So in
            // the example above, removing 1 deletes records 2 and 3 and leaves record 1 in place.
            Set<Long> needDeleteRecordIds = findNeedDelete(decomposeIdsMap, decomposeIds);
            if (needDeleteRecordIds.size() > 0) {
                DeleteServiceHelper.delete("eb_taskdecompose_entity",
                        new QFilter("id", "in", needDeleteRecordIds).toArray());
            }
        }
    }

    /**
     * 删除移除对应的下发记录
     *
     * @param decomposeId
     * @param queryRangeQFilter
     */
    public void deleteToLinkDecomposeRecord(Long decomposeId, QFilter queryRangeQFilter) {
        // Single-id form of the list method above.
        deleteToLinkDecomposeRecord(Collections.singletonList(decomposeId), queryRangeQFilter);
    }

    /**
     * 从移除机构节点向子节点找到所有被移除的节点，并将其下发记录删除
     *
     * @param decomposeIdsMap 计算范围上所有的机构与父下发映射
     * @param decomposeIds    被移除的节点
     * @return 要删除的节点id
     */
    public Set<Long> findNeedDelete(Map<Long, Set<Long>> decomposeIdsMap, List<Long> decomposeIds) {
        // Depth-first walk with the deque used as a stack: each popped id's children go into the
        // result and are pushed so their own children are visited. Example: map {1:[2,5], 2:[3]}
        // and start [1] give {2,3,5}. A start id appears in the result only if it is also a child
        // of another visited id. The walk ends only when the parent links contain no cycle.
        // ArrayDeque rejects null, so a null start id throws.
        Set<Long> needDeleteRecordIds = new HashSet<>(16);
        Deque<Long> stack = new ArrayDeque<>(decomposeIds);
        while (!stack.isEmpty()) {
            Long currentId = stack.pop();
            Set<Long> ids = decomposeIdsMap.get(currentId);
            if (CollectionUtils.isNotEmpty(ids)) {
                needDeleteRecordIds.addAll(ids);
                for (Long id : ids) {
                    stack.push(id);
                }
            }
        }
        return needDeleteRecordIds;
    }

    /**
     * 取消之前的任务下发前检查任务
     *
     * @param subTaskIds
     * @param decomposeLongNumbers 扫描范围
     * @param modelId
     * @param needCheck
     */
    public List<BaseRptProcessRequest> checkBeforeCancelDecomposeDispatch(Set<Long> subTaskIds,
                                                                          Set<String> decomposeLongNumbers,
                                                                          Long modelId,
                                                                          boolean needCheck) {
        // Only successfully dispatched records are considered, because only those can have
        // produced fill-in work that a cancel must check.
        QFilter qFilter = new QFilter("task", "in", subTaskIds);
        // 只查询下发成功的机构
        qFilter.and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        // 查询该任务关联的下发对应的机构
        List<TaskDecomposeRecord> taskDecomposeRecord = getTaskDecomposeRecord(qFilter, modelId);

        // The trie holds the scan range. A record is in scope when TrieNodeUtils.search accepts
        // its path against it.
        TrieNodeUtils.TrieNode trieNode = new TrieNodeUtils.TrieNode();
        for (String decomposeLongNumber : decomposeLongNumbers) {
            TrieNodeUtils.insert(decomposeLongNumber, trieNode, SIGN, false);
        }
        // Groups in-scope organization ids by sub-task, which is the shape createReportProcess
        // expects.
        Map<Long, Set<Long>> taskDispatchOrgIds = new HashMap<>(16);
        // 取消原来的任务，要基于下发机构来检查
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            if (TrieNodeUtils.search(decomposeRecord.getDecomposeOrgLongNumber(), trieNode, SIGN, false)) {
                Set<Long> orgIds = taskDispatchOrgIds.computeIfAbsent(decomposeRecord.getSubTaskId(), e -> new HashSet<>());
                orgIds.add(decomposeRecord.getOrgId());
            }
        }
        // Returning early avoids createReportProcess, which throws when its task query finds
        // nothing.
        if (taskDispatchOrgIds.size() == 0) {
            return new ArrayList<>(0);
        }

        // 构建基于多机构的取消下发请求
        List<BaseRptProcessRequest> reportProcess = createReportProcess(taskDispatchOrgIds);
        // With needCheck, any existing approve bill for the built requests aborts with a business
        // exception. Otherwise the requests are returned so the caller can act on them.
        if (needCheck
                && ReportProcessAggService.getInstance().checkRequestHasApproveBill(reportProcess, modelId)) {
            throw new KDBizException(ResManager.loadKDString("选中的任务含有已生成报表记录任务。",
                    "BgTaskDispatchPlugin_63", "epm-eb-formplugin"));
        }
        return reportProcess;
    }

    /**
     * Single sub-task form; it passes needCheck through unchanged.
     */
    public List<BaseRptProcessRequest> checkBeforeCancelDecomposeDispatch(Long subTaskId,
                                                                          Set<String> decomposeLongNumbers,
                                                                          Long modelId,
                                                                          boolean needCheck) {
        return checkBeforeCancelDecomposeDispatch(Sets.newHashSet(subTaskId), decomposeLongNumbers, modelId, needCheck);
    }


    /**
     * 查询子任务Id关联对应的逻辑机构集合
     *
     * @param executeSubTaskIds
     * @param decomposeLongNumbers
     * @param modelId
     * @return
     */
    public Map<Long, Set<Long>> getTaskDecomposeDispatchedOrgIds(Set<Long> executeSubTaskIds,
                                                                  Set<String> decomposeLongNumbers,
                                                                  Long modelId) {
        // Same selection as checkBeforeCancelDecomposeDispatch, but the raw map is returned.
        // Sub-tasks with no in-scope decomposed record are absent from it rather than mapped to an
        // empty set.
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = new HashMap<>();
        QFilter qFilter = new QFilter("task", "in", executeSubTaskIds);
        // 查询当前以下发成功的机构
        qFilter.and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        List<TaskDecomposeRecord> taskDecomposeRecord = TaskDecomposeService.getInstance().getTaskDecomposeRecord(qFilter, modelId);

        TrieNodeUtils.TrieNode trieNode = new TrieNodeUtils.TrieNode();
        for (String decomposeLongNumber : decomposeLongNumbers) {
            TrieNodeUtils.insert(decomposeLongNumber, trieNode, SIGN, false);
        }
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            Long subTaskId = decomposeRecord.getSubTaskId();
            String decomposeOrgLongNumber = decomposeRecord.getDecomposeOrgLongNumber();
            if (TrieNodeUtils.search(decomposeOrgLongNumber, trieNode, SIGN, false)) {
                Set<Long> decomposeDispatchOrgIds = taskDecomposeDispatchedOrgIds.computeIfAbsent(subTaskId, e -> new HashSet<>());
                decomposeDispatchOrgIds.add(decomposeRecord.getOrgId());
            }
        }
        return taskDecomposeDispatchedOrgIds;
    }

    /**
     * 删除子任务机构视图下的任务填报处理数据
     *
     * @param subTaskIds
     * @param decomposeLongNumbers
     * @param modelId
     */
    public void deleteTaskProcess(Set<Long> subTaskIds,
                                  Set<String> decomposeLongNumbers,
                                  Long modelId) {
        // The dispatched organizations per sub-task decide which process rows go. Example: map
        // {10:{100}} with process rows (id 1, task 10, org 100) and (id 2, task 10, org 200)
        // deletes only id 1.
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = getTaskDecomposeDispatchedOrgIds(subTaskIds, decomposeLongNumbers, modelId);
        QFilter qFilter = new QFilter("task", "in", subTaskIds);
        // 对应子任务当前是进行中，已完成状态，不对任务填报进程做处理
        qFilter.and("state", "not in", Sets.newHashSet(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id,task,org", qFilter.toArray(), null);
        if (dataSet != null && dataSet.hasNext()) {
            Set<Long> needDeleteProcessIds = new HashSet<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("task");
                Long orgId = row.getLong("org");
                Set<Long> dispatchedOrgIds = taskDecomposeDispatchedOrgIds.get(taskId);
                if (dispatchedOrgIds != null && dispatchedOrgIds.contains(orgId)) {
                    needDeleteProcessIds.add(row.getLong("id"));
                }
            }
            if (needDeleteProcessIds.size() > 0) {
                List<Long> needDeleteProcessIdList = new ArrayList<>(needDeleteProcessIds);
                // Ids are deleted in chunks no larger than the configured in-list limit. Example:
                // 2500 ids with a limit of 1000 give three deletes of 1000, 1000 and 500 ids.
                int inMaxSize = HugeInConfig.inMaxSize();
                if (needDeleteProcessIdList.size() > inMaxSize) {
                    List<List<Long>> partition = Lists.partition(needDeleteProcessIdList, inMaxSize);
                    for (List<Long> ids : partition) {
                        deleteTaskProcess(ids);
                    }
                } else {
                    deleteTaskProcess(needDeleteProcessIdList);
                }
            }
        }
    }

    /**
     * Removes the process rows and then the template-type attachments that point to them through
     * taskproid. Both deletes filter on the same id values, so the first delete does not stop the
     * second from finding its rows. An empty list returns early.
     */
    private void deleteTaskProcess(List<Long> needDeleteProcessIdList) {
        if (CollectionUtils.isEmpty(needDeleteProcessIdList)) return;
        DeleteServiceHelper.delete("eb_taskprocess", new QFilter("id", "in", needDeleteProcessIdList).toArray());
        // 删除任务填报进度下关联的附件
        QFilter delAttachmentQFilter = new QFilter("taskproid", "in", needDeleteProcessIdList);
        delAttachmentQFilter.and("type", "=", AttachementTypeEnum.TEMPLATE.getValue());
        DeleteServiceHelper.delete("eb_reportattachment", delAttachmentQFilter.toArray());
    }

    /**
     * Single sub-task form of the scoped delete above.
     */
    public void deleteTaskProcess(Long subTaskId,
                                  Set<String> decomposeLongNumbers,
                                  Long modelId){
        deleteTaskProcess(Sets.newHashSet(subTaskId), decomposeLongNumbers, modelId);
    }


    /**
     * Builds one report-process request covering every given sub-task. The context (model, org
     * view, year, data type, version) is read from the first task row, which is sound only because
     * all tasks must share one task list.
     */
    public List<BaseRptProcessRequest> createReportProcess(Map<Long, Set<Long>> taskDispatchOrgIds) {
        Set<Long> subTaskIds = taskDispatchOrgIds.keySet();
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task",
                "model,tasklist.id,tasklist.year,tasklist.version,tasklist.datatype,tasklist.orgview",
                new QFilter("id", "in", subTaskIds).toArray());
        // No matching task means the sub-tasks' task list cannot be resolved, so the call fails
        // here rather than building a request without context.
        if (CollectionUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("所选择的子任务所属任务包不存在，请检查。", "", ""));
        }
        Set<Long> taskListIds = query.stream().map(e -> e.getLong("tasklist.id")).collect(Collectors.toSet());
        // More than one task list id means the sub-tasks cannot share the single context read
        // below, so the call is rejected.
        if (taskListIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选择的子任务不属于一个任务包，请检查", "", ""));
        }
        Long modelId = query.get(0).getLong("model");
        Long year = query.get(0).getLong("tasklist.year");
        Long datatype = query.get(0).getLong("tasklist.datatype");
        Long version = query.get(0).getLong("tasklist.version");
        Long orgViewId = query.get(0).getLong("tasklist.orgview");
        Map<Long, Set<Long>> taskTemplateIdMap = getTemplateIdSet(subTaskIds);

        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        // Builds the cross product of templates and dispatched organizations per sub-task.
        // Example: templates {T1,T2} with organizations {O1} give two entries, (T1,O1) and
        // (T2,O1). Sub-tasks with no templates or no organizations add nothing.
        for (Map.Entry<Long, Set<Long>> entry : taskTemplateIdMap.entrySet()) {
            Long subTaskId = entry.getKey();
            Set<Long> templateIds = entry.getValue();
            if (CollectionUtils.isEmpty(templateIds)) continue;
            Set<Long> orgIds = taskDispatchOrgIds.get(subTaskId);
            if (CollectionUtils.isEmpty(orgIds)) continue;
            for (Long templateId : templateIds) {
                for (Long orgId : orgIds) {
                    TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, Integer.valueOf(10));
                    templateEntityDtoList.add(templateEntityDto);
                }
            }
        }
        // The result always has exactly one element, even when no template/organization pair was
        // produced.
        return Collections.singletonList(new BaseRptProcessRequest(modelId,
                orgViewId,
                year,
                datatype,
                version,
                templateEntityDtoList));
    }

    /**
     * Maps each task id to the template ids linked to it, using raw SQL on the epm route. Tasks
     * with no linked template are absent from the map. The try-with-resources closes the data set
     * even if reading fails.
     */
    private Map<Long, Set<Long>> getTemplateIdSet(Set<Long> taskIds) {
        Map<Long, Set<Long>> taskTemplateIdMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.ftemplateid as templateId,b.fid as taskId from t_eb_taskreftemplate a, t_eb_task b where a.fid = b.fid and ");
        sqlBuilder.appendIn("b.fid", taskIds.toArray());
        try (DataSet ds = DB.queryDataSet("getTemplateIdSetByTaskIds", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Set<Long> templateIdSet = taskTemplateIdMap.computeIfAbsent(next.getLong("taskId"), e -> new HashSet<>(16));
                templateIdSet.add(next.getLong("templateId"));
            }
        }
        return taskTemplateIdMap;
    }

    /**
     * 任务分发
     *
     * @param modelId            模型ID
     * @param taskIds            选中的任务ID
     * @param selOrgs            选中的组织ID
     * @param taskOrgDecomposeMap 选中的所下发的组织的相关详情
     */

    public void distributionTaskProcess(Long modelId, List<Long> taskIds, List<Long> selOrgs, Map<String, TaskDecomposeRecord> taskOrgDecomposeMap) {
        // Returns silently without saving anything when the model, the task list or the dispatch
        // map is missing or empty.
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(taskIds) || taskOrgDecomposeMap == null || taskOrgDecomposeMap.size() == 0) {
            return;
        }
        // New and updated process objects are collected here and saved in one batch at the end.
        DynamicObjectCollection taskProcesses = new DynamicObjectCollection();
        DynamicObject taskProcess = null;
        String key = null;
        /**
         * 拼接任务，机构，模板去重
         */
        Map<String, DynamicObject> processMap = new HashMap();
        QFBuilder builder = new QFBuilder();
        // 查询选中的任务
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",
                "id, tasklist, number, name, description, begintime, time, deadline, entryentity.templateid, entryentity.templatetype, entryentity.seq",
                builder.add(new QFilter("id", "in", taskIds)).toArrays());
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        //查看是否已存在进程，存在，修改原任务处理
        builder.clear();
        builder.add(new QFilter("task", "in", taskIds));
        DynamicObject[] exists = BusinessDataServiceHelper.load("eb_taskprocess",
                "id, task, org,templatetype, template, executor, assigner, state, creater, createdate, modifier, modifydate", builder.toArrays());
        if (exists != null && exists.length > 0) {
            for (DynamicObject exist : exists) {
                taskProcess = exist;
                if (taskProcess.get("task") == null || taskProcess.get("org") == null || taskProcess.get("template") == null) {
                    continue;
                }
                key = taskProcess.getLong("task.id") + "_" + taskProcess.getLong("org.id") + "_" + taskProcess.getLong("template.id");
                processMap.put(key, taskProcess);
            }
        }
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        // 循环查询出的所有的任务
        for (DynamicObject task : tasks) {
            // 循环所选的组织
            for (Long org : selOrgs) {
                // key matches an existing process per template. mapKey "task_org" finds the
                // dispatch record that supplies executors, supervisors and org view. Organizations
                // with no dispatch record for the task are skipped.
                key = task.getLong("id") + "_" + org + "_" + task.getLong("entryentity.templateid");
                String mapKey = task.getLong("id") + "_" + org;
                TaskDecomposeRecord taskDecomposeRecord = taskOrgDecomposeMap.get(mapKey);
                if (taskDecomposeRecord == null) {
                    continue;
                }
                if (!processMap.containsKey(key)) {//新增
                    taskProcess = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
                    taskProcess.set("task", task.getLong("id"));
                    taskProcess.set("org", org);
                    // Template types "1" and "4" refer to "eb_templateentity"; every other type is
                    // stored as "bcm_templateentity".
                    String string = (!task.getString("entryentity.templatetype").equals("1")
                            && !task.getString("entryentity.templatetype").equals("4")) ? "bcm_templateentity"
                            : "eb_templateentity";
                    taskProcess.set("templatetype", string);
                    taskProcess.set("template", task.getLong("entryentity.templateid"));
                    taskProcess.set("tempseq", task.getInt("entryentity.seq"));

                    DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                    for (Long executor : taskDecomposeRecord.getExecutors()) {
                        DynamicObject object = new DynamicObject(executors.getDynamicObjectType());
                        object.set("fbasedataid_id", executor);
                        executors.add(object);
                    }
                    taskProcess.set("orgview", taskDecomposeRecord.getOrgViewId());

                    DynamicObjectCollection dynamicObjects = taskProcess.getDynamicObjectCollection("entryentity");
                    Set<Long> supervisors = taskDecomposeRecord.getSupervisors();
                    for (Long supervisor : supervisors) {
                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                        object.set("supervisor", supervisor);
                        dynamicObjects.add(object);
                    }
                    // A new process starts unstarted, and creator and modifier are both the
                    // current user with the same timestamp.
                    taskProcess.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
                    taskProcess.set("creater", userId);
                    taskProcess.set("createdate", date);
                    taskProcess.set("modifier", userId);
                    taskProcess.set("modifydate", date);
                    taskProcesses.add(taskProcess);
                } else {
                    // For an existing process, the matching rows are re-read and re-loaded by
                    // task, org and template, and those fresh objects are saved. The objects
                    // indexed above are only used for the existence test. State and template are
                    // left as they were.
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(new QFilter("task", "=", task.getLong("id")));
                    qfBuilder.add(new QFilter("org", "=", org));
                    qfBuilder.add(new QFilter("template", "=", task.getLong("entryentity.templateid")));
                    DynamicObjectCollection ds = QueryServiceHelper.query("eb_taskprocess", "id", qfBuilder.toArrays());

                    if (ds == null) {
                        continue;
                    }
                    Long[] idsArr = new Long[ds.size()];
                    for (int i = 0; i < ds.size(); i++) {
                        idsArr[i] = ds.get(i).getLong("id");
                    }
                    //查出对应的对象
                    DynamicObject[] processArr = BusinessDataServiceHelper.load(idsArr, MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
                    if (processArr == null || processArr.length == 0) continue;

                    for (DynamicObject process : processArr) {
                        //更新修改人、修改时间及执行人、监督人
                        process.set("modifier", userId);
                        process.set("modifydate", date);
                        DynamicObjectCollection executors = process.getDynamicObjectCollection("executors");
                        // Executors and supervisors are cleared before refilling, so they are
                        // replaced by the dispatch record's sets, not merged with them.
                        executors.clear();
                        for (Long executor : taskDecomposeRecord.getExecutors()) {
                            DynamicObject object = new DynamicObject(executors.getDynamicObjectType());
                            object.set("fbasedataid_id", executor);
                            executors.add(object);
                        }
                        DynamicObjectCollection dynamicObjects = process.getDynamicObjectCollection("entryentity");
                        dynamicObjects.clear();
                        Set<Long> supervisors = taskDecomposeRecord.getSupervisors();
                        for (Long supervisor : supervisors) {
                            DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                            object.set("supervisor", supervisor);
                            dynamicObjects.add(object);
                        }
                        taskProcesses.add(process);
                    }
                }
            }
        }
        // Nothing is saved when no (task, org) pair had a dispatch record.
        if (!taskProcesses.isEmpty()) {
            SaveServiceHelper.save(taskProcesses.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 将动态对象转为任务下发记录
     *
     * @param object
     * @return
     */
    public TaskDecomposeRecord buildTaskDecomposeRecord(DynamicObject object, IModelCacheHelper modelCacheHelper) {
        // Executors and supervisors are set only when their collections are non-empty; otherwise
        // those record fields are not set here.
        TaskDecomposeRecord taskDecomposeRecord = new TaskDecomposeRecord();
        taskDecomposeRecord.setId(object.getLong("id"));
        taskDecomposeRecord.setModelId(object.getLong("model.id"));
        taskDecomposeRecord.setSubTaskId(object.getLong("task.id"));
        taskDecomposeRecord.setOrgId(object.getLong("org.id"));
        taskDecomposeRecord.setOrgViewId(object.getLong("orgview.id"));
        taskDecomposeRecord.setParentDecomposeId(object.getLong("parentdecompose.id"));
        taskDecomposeRecord.setStatus(TaskDecomposeStatus.getEnumByValue(object.getString("status")));
        taskDecomposeRecord.setManagerId(object.getLong("manager.id"));
        // 设置执行人、责任人
        DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
        if (CollectionUtils.isNotEmpty(executors)) {
            taskDecomposeRecord.setExecutors(executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        }

        DynamicObjectCollection supervisors = object.getDynamicObjectCollection("supervisors");
        if (CollectionUtils.isNotEmpty(supervisors)) {
            taskDecomposeRecord.setSupervisors(supervisors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        }

        // 设置制定机构路线
        String decomposeOrgLongNumber = object.getString("longnumber");
        taskDecomposeRecord.setDecomposeOrgLongNumber(decomposeOrgLongNumber);
        // 拆解下发根节点
        String[] split = decomposeOrgLongNumber.split(SIGN);
        if (split.length >= 2) {
            // 下发根节点机构编码
            String rootEntityNumber = split[1];
            Member member = modelCacheHelper.getMember("Entity", object.getLong("orgview.id"), rootEntityNumber);
            if (member != null) {
                taskDecomposeRecord.setDecomposeRootOrgId(member.getId());
                taskDecomposeRecord.setDecomposeRootOrgNumber(member.getNumber());
            }
        }
        taskDecomposeRecord.setModifier(object.getLong("modifier.id"));
        taskDecomposeRecord.setModifyDate(object.getDate("modifydate"));
        return taskDecomposeRecord;
    }

    /**
     * Transfers the given executors' share of each dispatch record to receiverId and returns the
     * ids of the changed records.
     */
    public List<Long> updateDecompose(Set<Long> oldExecutors,Long receiverId,List<Long> decomposeIds){
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load(decomposeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_taskdecompose_entity"));
        List<DynamicObject> needUpdates = new ArrayList<>(10);
        List<Long> needUpdateManagerIds=new ArrayList<>(10);
        for (DynamicObject taskDecompose : taskDecomposes) {
            DynamicObjectCollection executors = taskDecompose.getDynamicObjectCollection("executors");
            Set<Long> fbasedataid_id = executors.stream()
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
            // removeAll is true only when at least one old executor was present, so untouched
            // records are neither rewritten nor returned. Example: executors {1,2,3}, old {2,9}
            // and receiver 7 give {1,3,7}.
            boolean remove = fbasedataid_id.removeAll(oldExecutors);
            if(remove){
                fbasedataid_id.add(receiverId);
                executors.clear();
                for (Long userId : fbasedataid_id) {
                    DynamicObject dynamicObject = executors.addNew();
                    dynamicObject.set("fbasedataid_id",userId);
                }
                taskDecompose.set("modifier", UserUtils.getUserId());
                taskDecompose.set("modifydate", new Date());
                needUpdates.add(taskDecompose);
                needUpdateManagerIds.add(taskDecompose.getLong("id"));
            }
        }
        // Child dispatches of each changed record get receiverId as manager, because the receiver
        // now holds the executor role on the parent dispatch.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskdecompose_entity",
                "id,manager",
                new QFilter("parentdecompose", "in", needUpdateManagerIds).toArray());
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("manager",receiverId);
        }
        SaveServiceHelper.save(load);
        SaveServiceHelper.save(needUpdates.toArray(new DynamicObject[0]));

        return needUpdateManagerIds;
    }

    /**
     * Each entry must look like "taskId_orgId"; empty or differently shaped entries are ignored.
     */
    public List<Long> queryDecomposeByTaskAndOrg(Set<String> taskOrgSet){
        Set<Long> taskIds = new HashSet<>(taskOrgSet.size());
        Set<Long> orgIds = new HashSet<>(taskOrgSet.size());
        for (String string : taskOrgSet) {
            if(StringUtils.isEmpty(string)){
                continue;
            }
            String[] split = string.split("_");
            if(split.length!=2){
                continue;
            }
            taskIds.add(IDUtils.toLong(split[0]));
            orgIds.add(IDUtils.toLong(split[1]));
        }
        // Filtering task and org separately returns the cross product of pairs, so the exact pair
        // is re-checked below. Example: {"1_10","2_20"} also fetches (1,20), which the check
        // drops.
        QFilter qFilter = new QFilter("task", "in",taskIds);
        qFilter.and("org","in",orgIds);
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity",
                "id,task,org",
                qFilter.toArray());

        List<Long> decomposeIds = new ArrayList<>(taskDecomposes.size());
        for (DynamicObject dynamicObject : taskDecomposes) {
            String taskOrg = dynamicObject.getString("task")+
                    "_"+
                    dynamicObject.getString("org");
            if(taskOrgSet.contains(taskOrg)){
                decomposeIds.add(dynamicObject.getLong("id"));
            }
        }
        return decomposeIds;
    }

    /**
     * Loads process rows of the given sub-tasks for the mapped organizations and replaces each
     * row's supervisor entries with its organization's set. An organization mapped to an empty or
     * null set has its supervisors cleared.
     */
    public int updateTaskProcessSupervisors(Set<Long> suaTaskIds, Map<Long,Set<Long>> orgToSupervisors) {
        QFilter qFilter = new QFilter("task", "in", suaTaskIds);
        qFilter.and("org", "in", orgToSupervisors.keySet());
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskprocess",
                "entryentity.supervisor,org",
                qFilter.toArray());
        if (objects == null || objects.length == 0) {
            return 0;
        }
        int i = 0;
        for (DynamicObject object : objects) {
            Long orgId = object.getLong("org.id");
            DynamicObjectCollection supervisors = object.getDynamicObjectCollection("entryentity");
            supervisors.clear();
            Set<Long> supervisorIds = orgToSupervisors.get(orgId);
            if(CollectionUtils.isNotEmpty(supervisorIds)){
                for (Long supervisorId : supervisorIds) {
                    DynamicObject _row = supervisors.addNew();
                    _row.set("supervisor",supervisorId);
                }
            }
            i++;
        }
        if(i>0){
            SaveServiceHelper.save(objects);
        }
        // The count equals the number of rows loaded, because every loaded row is rewritten and
        // saved.
        return i;
    }

    /**
     * Returns null, not an empty map, when the user manages no dispatch record in the model, so
     * callers must check for null.
     */
    public Map<Long, Set<String>> getUserManageTaskOrg(Long modelId, Long userId) {
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and("manager", "=", userId);
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity",
                "task,longnumber", qFilter.toArray());
        if (CollectionUtils.isEmpty(taskDecomposes)) {
            return null;
        }
        Set<Long> taskIds = new HashSet<>(16);
        Map<Long, Set<String>> taskOrgDecomposePathMap = new HashMap<>(16);
        for (DynamicObject taskDecompose : taskDecomposes) {
            Long task = taskDecompose.getLong("task");
            taskIds.add(task);
            // Sub-task id to the paths the user manages in it; a user may manage several branches
            // of one sub-task.
            taskOrgDecomposePathMap.computeIfAbsent(task, e -> new HashSet<>()).add(taskDecompose.getString("longnumber"));
        }

        Map<Long, Set<String>> manageTaskOrg = new HashMap<>(16);
        // 查询这些任务关联的所有子下发，用于和获得管理范围路径进行比较
        QFilter qFilter1 = new QFilter("model", "=", modelId)
                .and("task", "in", taskIds);
        // All dispatch records of those sub-tasks are scanned, and the ones on or under a managed
        // path are kept.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity",
                "task.tasklist,task,org,longnumber", qFilter1.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject taskDecompose : query) {
                Long subTskId = taskDecompose.getLong("task");
                String orgDecomposePath = taskDecompose.getString("longnumber");
                Set<String> taskOrgDecomposePaths = taskOrgDecomposePathMap.get(subTskId);
                // Long numbers end with '|', so a managed path covers its own record and the records
                // below it, not a sibling whose number begins with the same characters.
                if (taskOrgDecomposePaths != null && taskOrgDecomposePaths.stream().anyMatch(orgDecomposePath::startsWith)) {
                    Set<String> taskOrgSet = manageTaskOrg.computeIfAbsent(taskDecompose.getLong("task.tasklist"), e -> new HashSet<>());
                    // Results are grouped by task list id as "subTaskId_orgId" strings, the same
                    // format queryDecomposeByTaskAndOrg parses.
                    taskOrgSet.add(subTskId + "_" + taskDecompose.getString("org"));
                }
            }
        }
        return manageTaskOrg;
    }

    /**
     * Only decomposed records with a parent are read, so the top-level records whose parent id is
     * 0 contribute no org number. An empty result gives an empty set, not null.
     */
    public Set<String> getTaskDecomposeDispatchOrgNumbers(Set<Long> taskIds) {
        QFilter qFilter = new QFilter("task", "in", taskIds);
        qFilter.and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        qFilter.and("parentdecompose", "!=", 0L);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "org.number",
                qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(e -> e.getString("org.number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 更新编报单中的执行人信息
     * @param updateDecomposeIds
     * @param receiverId
     * @param oldExecutors
     */
    public void updateApproveBill(List<Long> updateDecomposeIds, Long receiverId, Set<Long> oldExecutors) {
        // Finds at most one approve bill per dispatch record and gives it the receiver as creator,
        // together with the receiver's company, department and position.
        DynamicObject[] decomposes = BusinessDataServiceHelper.load(updateDecomposeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_taskdecompose_entity"));
        Set<Long> approveIds = new HashSet<>(decomposes.length);
        for (DynamicObject decompose : decomposes) {
            Long approveBill = queryApproveBill(decompose, oldExecutors);
            if (IDUtils.isNotNull(approveBill)) {
                approveIds.add(approveBill);
            }
        }
        if (CollectionUtils.isNotEmpty(approveIds)) {
            // The receiver's user data is loaded once and shared by all bills, and only when at
            // least one bill was found.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(receiverId, "bos_user");
            Map<String, Object> userInfoData = BasicInfoHelper.getUserInfoData(user, true);
            DynamicObject[] approvebills = BusinessDataServiceHelper.load(approveIds.toArray(),
                    EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject approvebill : approvebills) {
                approvebill.set("createrid", receiverId);
                approvebill.set("createorgid", userInfoData.get("company"));
                approvebill.set("department", userInfoData.get("department"));
                approvebill.set("position", userInfoData.get("position"));
            }

            SaveServiceHelper.save(approvebills);
        }
    }

    private Long queryApproveBill(DynamicObject decompose,
                                  Set<Long> oldExecutors) {
        // The task is loaded once per dispatch record to read its template ids and task list
        // context for the bill filter.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(decompose.getLong("task.id"), "eb_task");

        DynamicObjectCollection entryentity = task.getDynamicObjectCollection("entryentity");
        Set<Long> templateid = entryentity.stream().map(dyObj -> dyObj.getLong("templateid"))
                .collect(Collectors.toSet());
        long orgId = decompose.getLong("org.id");

        // A bill matches on model, the task list's year, version and data type, one of the task's
        // templates, the record's organization, process type "1", source equal to the task list
        // id, and a creator among the old executors. queryOne yields a single row, so only one
        // bill id is returned per record.
        QFilter qFilter = new QFilter("modelid", "=", decompose.getLong("model.id"));
        qFilter.and("dim_period", "=", task.getLong("tasklist.year.id"));
        qFilter.and("dim_version", "=", task.getLong("tasklist.version.id"));
        qFilter.and("dim_datatype", "=", task.getLong("tasklist.datatype.id"));
        qFilter.and("entryentity.tempid", "in", templateid);
        qFilter.and("eborgid", "=", orgId);
        qFilter.and("rptprocesstype", "=", "1");
        qFilter.and("source", "=", task.getLong("tasklist.id"));
        qFilter.and("createrid", "in", oldExecutors);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id",
                qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }

    /**
     * Each null argument is simply left out of the filter. With all three null, the check asks
     * whether any dispatch record exists at all.
     */
    public boolean existDecomposeRecord(Long parentDecomposeId, Long taskId, Long orgId) {
        List<QFilter> qFilters = new ArrayList<>(3);
        if(parentDecomposeId!=null){
            qFilters.add(new QFilter("parentdecompose", "=", parentDecomposeId));
        }
        if(taskId!=null){
            qFilters.add(new QFilter("task", "=", taskId));
        }
        if(orgId!=null){
            qFilters.add(new QFilter("org", "=", orgId));
        }
        return QueryServiceHelper.exists("eb_taskdecompose_entity", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Unlike getTaskDecomposeDispatchOrgNumbers, records of every status and top-level ones are
     * included; only empty org numbers are skipped.
     */
    public Set<String> getCurTaskDecomposeOrgNumber(Long taskId) {
        QFilter qFilter = new QFilter("task", "=", taskId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Set<String> decomposeOrgNumbers = new HashSet<>(query.size());
            for (DynamicObject object : query) {
                String orgNumber = object.getString("org.number");
                if (StringUtils.isNotEmpty(orgNumber)) {
                    decomposeOrgNumbers.add(orgNumber);
                }
            }
            return decomposeOrgNumbers;
        }
        return new HashSet<>(0);
    }

    /**
     * 根据任务下发信息更新叶子机构过程中干系人
     *
     * @param taskId
     * @param orgId
     * @param updateExecutor  是否更新执行人员
     * @param updateSuperVisor 是否更新监督人员
     */
    public void updateProcessRelUserOfLeafDeSelf(Long taskId, Long orgId, boolean updateExecutor, boolean updateSuperVisor) {
        // Rebuilds the executors and/or supervisors of a task's process rows for one organization
        // from that organization's decomposed dispatch records.
        Set<Long> supervisorIds = new HashSet<>(5);
        Set<Long> executorIds = new HashSet<>(5);
        QFilter taskQFilter = new QFilter("task","=",taskId);
        QFilter orgQFilter = new QFilter("org","=",orgId);
        QFilter decomposedFilter = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        // Selecting two multi-value subfields returns flattened rows, one per combination of
        // values. Each row carries one executor id and one supervisor id, and the sets gather them
        // all while dropping empty ids.
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity",
                "supervisors.fbasedataid_id,executors.fbasedataid_id",
                new QFilter[]{decomposedFilter, taskQFilter, orgQFilter});
        if (CollectionUtils.isNotEmpty(taskDecomposes)) {
            for (DynamicObject taskDecompose : taskDecomposes) {
                if (updateExecutor) {
                    Long id = taskDecompose.getLong("executors.fbasedataid_id");
                    if (IDUtils.isNotEmptyLong(id)) {
                        executorIds.add(id);
                    }
                }
                if (updateSuperVisor) {
                    Long id = taskDecompose.getLong("supervisors.fbasedataid_id");
                    if (IDUtils.isNotEmptyLong(id)) {
                        supervisorIds.add(id);
                    }
                }
            }
        }
        // Each selected collection is cleared before refilling. So when no decomposed record
        // exists, the flagged collections end up empty, and the rows are saved even when both
        // flags are false.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskprocess","executors,entryentity.supervisor",
                new QFilter[]{taskQFilter, orgQFilter});
        if(objects!=null && objects.length>0){
            for (DynamicObject object : objects) {
                if (updateExecutor) {
                    DynamicObjectCollection proExecutors = object.getDynamicObjectCollection("executors");
                    proExecutors.clear();
                    executorIds.forEach(e->proExecutors.addNew().set("fbasedataid_id",e));
                }
                if (updateSuperVisor) {
                    DynamicObjectCollection proSupervisors = object.getDynamicObjectCollection("entryentity");
                    proSupervisors.clear();
                    supervisorIds.forEach(e->proSupervisors.addNew().set("supervisor",e));
                }
            }
            SaveServiceHelper.save(objects);
        }

    }

}
