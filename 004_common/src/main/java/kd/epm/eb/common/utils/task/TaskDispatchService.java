/*
 * Keeps task dispatch records and task decomposition records in step. It reads and writes the
 * "eb_taskdispatchsave", "eb_taskorg" and "eb_taskdecompose_entity" entities through the platform
 * data service helpers, and hands process creation, deletion and pre-cancel checks to
 * TaskDecomposeService. Four of those delegating methods first call getDecomposeLongNumber, which
 * turns org IDs into "|number|" strings taken from the model cache. Records from different
 * entities are matched by a "taskId_orgId" string key. The class holds no fields.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  任务分发服务
 *  
 */
public class TaskDispatchService {

    /**
     * A new object is built on every call; since the class has no fields, any instance behaves the
     * same.
     */
    public static TaskDispatchService getInstance() {
        return new TaskDispatchService();
    }

    /**
     * 获取根主体在 orgIds 中的任务分解：子任务ID -> (分解主体ID -> 分解根主体ID)
     * @param executeSubTaskIds
     * @param orgIds
     * @param modelId
     * @return
     */
    public Map<Long, Map<Long, Long>> getTaskDecomposeDispatchedRootOrg(Set<Long> executeSubTaskIds, Set<Long> orgIds, Long modelId) {
    	// Result shape: sub-task ID to a map of decompose org ID to root org ID. For example, a
    	// record with sub-task 10, org 7 and root 3, with orgIds {3}, gives {10: {7: 3}}.
    	Map<Long, Map<Long, Long>> taskDecomposeDispatchOrgIds = new HashMap<>();
        QFilter qFilter = new QFilter("task", "in", executeSubTaskIds);
        // Only records with a non-zero parent decomposition and status "1" are read; status "1" is
        // the value saveTaskDecomposeRootRecord writes on the records it creates.
        qFilter.and("parentdecompose", "!=", 0L);
        qFilter.and("status", "=", "1");
        List<TaskDecomposeRecord> taskDecomposeRecord = TaskDecomposeService.getInstance().getTaskDecomposeRecord(qFilter, modelId);
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            Long subTaskId = decomposeRecord.getSubTaskId();
            // Records whose root org is not in orgIds are dropped, so a sub-task with no matching
            // record gets no key at all rather than an empty map.
            if (orgIds.contains(decomposeRecord.getDecomposeRootOrgId())) {
                // 分发准备的任务执行主体的任务分解对象
            	Map<Long, Long> decomposeOrgToRootOrgMap = taskDecomposeDispatchOrgIds.computeIfAbsent(subTaskId, e -> new HashMap<>());
            	// If two records share a sub-task and decompose org, the later one overwrites the
            	// earlier root.
            	decomposeOrgToRootOrgMap.put(decomposeRecord.getOrgId(), decomposeRecord.getDecomposeRootOrgId());
            }
        }
        return taskDecomposeDispatchOrgIds;
    }

    /**
     * 保存任务分发保存的数据到任务分解上：
     * 任务分解不存在则增加一条，存在则更新修改时间
     * @param modelId
     * @param subTaskIds
     * @param executeOrgIds
     */
    public void saveTaskDecomposeRootRecord(Long modelId, Set<Long> subTaskIds, Set<Long> executeOrgIds) {
        // 已存在的任务分解记录
        QFilter qFilter1 = new QFilter("org", "in", executeOrgIds)
                .and("task", "in", subTaskIds);
        // Loads the decompositions that already exist for the given orgs and tasks, so the loop
        // below can update them instead of creating duplicates.
        DynamicObject[] existTaskDecomposeRecord = BusinessDataServiceHelper.load(
                "eb_taskdecompose_entity", "org,task,modifydate", qFilter1.toArray());
        Map<String, DynamicObject> taskDecomposeRecordMap = new HashMap<>(16);
        if (existTaskDecomposeRecord != null && existTaskDecomposeRecord.length > 0) {
            for (DynamicObject object : existTaskDecomposeRecord) {
                // The key is "taskId_orgId"; if two loaded records share a key, only the last one
                // is kept.
                taskDecomposeRecordMap.put(object.getString("task.id") + "_" + object.getString("org.id"), object);
            }
        }
        // 任务分发保存记录
        QFilter qFilter2 = new QFilter("taskid", "in", subTaskIds).and("distorg", "in", executeOrgIds);
        // Each dispatch save record in the task and org range yields exactly one decomposition:
        // either the existing one or a new one.
        DynamicObject[] taskDispatchSaveRecord = BusinessDataServiceHelper.load(
                "eb_taskdispatchsave",
                "distorg,taskid,entryentity.supervisor,executors,orgview", qFilter2.toArray());
        Long userId = UserUtils.getUserId();
        Date date = new Date();
        List<DynamicObject> taskDecomposeRecord = new ArrayList<>(10);
        for (DynamicObject object : taskDispatchSaveRecord) {
            long taskId = object.getLong("taskid.id");
            long orgId = object.getLong("distorg.id");
            // The lookup key is built from long values here and from strings above; both render as
            // plain decimal digits, so the keys match.
            DynamicObject _decomposeRecord = taskDecomposeRecordMap.get(taskId + "_" + orgId);
            // A new decomposition copies supervisors, executors and org view from the save record,
            // takes the current user as manager and status "1", and gets a long number in the same
            // "|number|" form that getDecomposeLongNumber produces.
            if (_decomposeRecord == null) {
                _decomposeRecord = BusinessDataServiceHelper.newDynamicObject(
                        "eb_taskdecompose_entity");
                taskDecomposeRecord.add(_decomposeRecord);
                _decomposeRecord.set("org", orgId);
                _decomposeRecord.set("status", "1");
                // 任务
                _decomposeRecord.set("task", taskId);
                _decomposeRecord.set("manager", userId);
                // 督办人集合
                DynamicObjectCollection supervisor = _decomposeRecord.getDynamicObjectCollection("supervisors");
                DynamicObjectCollection entries = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    DynamicObject _supervisor = supervisor.addNew();
                    _supervisor.set("fbasedataid_id", entry.getLong("supervisor.id"));
                }
                // 执行人集合
                DynamicObjectCollection executors = _decomposeRecord.getDynamicObjectCollection("executors");
                DynamicObjectCollection dispExecutors = object.getDynamicObjectCollection("executors");
                for (DynamicObject dispExecutor : dispExecutors) {
                    DynamicObject _executor = executors.addNew();
                    _executor.set("fbasedataid_id", dispExecutor.getLong("fbasedataid_id"));
                }
                // 模型
                _decomposeRecord.set("model", modelId);
                // 任务报表视图
                _decomposeRecord.set("orgview", object.getLong("orgview.id"));
                // 长编码
                _decomposeRecord.set("longnumber",  "|" + object.getString("distorg.number") + "|");
            }
            // 修改时间
            _decomposeRecord.set("modifydate", date);
        }
        // Every existing record loaded above is saved, including any that no save record matched;
        // those keep their old modifydate. New records are saved in a second call.
        if (!taskDecomposeRecordMap.isEmpty()) {
            SaveServiceHelper.save(taskDecomposeRecordMap.values().toArray(new DynamicObject[0]));
        }
        if (!taskDecomposeRecord.isEmpty()) {
            SaveServiceHelper.save(taskDecomposeRecord.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新任务分发保存的分发状态
     * @param updateToStatus
     * @param taskPackageId
     * @param subTaskIds
     * @param executeOrgIds
     * @param taskDispatchRecord 任务包和子任务的关联数据
     */
    public void updateTaskDispatchSaveRecord(TaskDispatchStatusEnum updateToStatus, Long taskPackageId, Set<Long> subTaskIds, Set<Long> executeOrgIds, Map<String, DynamicObject> taskDispatchRecord) {
        // Adding the package ID makes the package's own dispatch save record load and update
        // together with its sub-tasks. The caller's set is changed as a result.
        subTaskIds.add(taskPackageId);
        QFilter qFilter = new QFilter("taskid", "in", subTaskIds);
        qFilter.and("distorg", "in", executeOrgIds);
        // Filtering on task and org separately loads their cross product, so any task in the set
        // paired with any org in the set can be updated.
        DynamicObject[] taskDispatchSaveRecord = BusinessDataServiceHelper.load("eb_taskdispatchsave", "taskstatus,taskid,distorg,executors,sourcetype", qFilter.toArray());
        if (taskDispatchSaveRecord != null && taskDispatchSaveRecord.length > 0) {
            for (DynamicObject object : taskDispatchSaveRecord) {
                // 任务包来源的记录同步关联数据上的执行人
                if (taskDispatchRecord != null && object.getString("taskid.id") != null) {
                    updateSubTaskExecutors(taskDispatchRecord, object);
                }
                // Every loaded record gets the new status, whether or not its executors were
                // synced, and all of them are saved in one call.
                object.set("taskstatus", updateToStatus.getValue());
            }
            // 统一保存
            SaveServiceHelper.save(taskDispatchSaveRecord);
        }
    }

    /**
     * Only records whose source type is TASK_PACKAGE and whose "taskId_orgId" key exists in the
     * related map are touched. For those, the executor list is replaced wholesale, and it stays
     * empty if the related record has no executors.
     */
    private void updateSubTaskExecutors(Map<String, DynamicObject> taskDispatchRecord, DynamicObject object) {
        TaskDispatchSaveSourceEnum sourceType =
                TaskDispatchSaveSourceEnum.getEnumByValue(object.getString("sourcetype"));
        String task_org = object.getString("taskid.id") + "_" + object.getString("distorg.id");
        if (sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE && taskDispatchRecord.containsKey(task_org)) {
            DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
            executors.clear();
            DynamicObjectCollection taskPackExecutors= taskDispatchRecord.get(task_org).getDynamicObjectCollection("executors");
            if (CollectionUtils.isNotEmpty(taskPackExecutors)) {
                for (DynamicObject taskPackExecutor : taskPackExecutors) {
                    DynamicObject executor = executors.addNew();
                    executor.set("fbasedataid_id", taskPackExecutor.getLong("fbasedataid_id"));
                }
            }
        }
    }

    /**
     * 删除任务流程
     * @param subTaskIds
     * @param orgIds
     * @param modelId
     */
    public void deleteTaskProcess(Set<Long> subTaskIds, Set<Long> orgIds, Long modelId) {
        // Orgs missing from the model cache are dropped while building long numbers, so they are
        // silently left out of the deletion.
        Set<String> decomposeLongNumbers = getDecomposeLongNumber(orgIds, modelId);
        TaskDecomposeService.getInstance().deleteTaskProcess(subTaskIds, decomposeLongNumbers, modelId);
    }

    /**
     * 删除任务分解
     * @param subTaskIds
     * @param orgIds
     * @param modelId
     */
    public void deleteTaskDecomposeDispatchRecord(Set<Long> subTaskIds, Set<Long> orgIds, Long modelId) {
        Set<String> decomposeLongNumbers = getDecomposeLongNumber(orgIds, modelId);
        // The decomposition service matches records by long number, not by org ID, so the IDs are
        // converted first.
        TaskDecomposeService.getInstance().deleteTaskDecomposeDispatchRecord(subTaskIds, decomposeLongNumbers, modelId, true);
    }

    /**
     * 创建报表流程
     * @param taskIds
     * @param modelId
     * @param orgIds
     */
    public List<BaseRptProcessRequest> createReportProcess(Set<Long> taskIds, Long modelId, Set<Long> orgIds){
        // 获取任务分解的组织
        TaskDecomposeService instance = TaskDecomposeService.getInstance();
        // The dispatched orgs already recorded under these long numbers are fetched per task, and
        // the requested orgs are merged in below.
        Set<String> decomposeLongNumbers = getDecomposeLongNumber(orgIds, modelId);
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = instance.getTaskDecomposeDispatchedOrgIds(taskIds, decomposeLongNumbers, modelId);
        // 创建流程所需要的参数
        for (Long taskId : taskIds) {
            // Merge example: task 5 already dispatched to {8} with orgIds {2,3} becomes {8,2,3}; a
            // task with no entry gets a new set and ends up with {2,3}.
            Set<Long> dispatchOrgIds = taskDecomposeDispatchedOrgIds.computeIfAbsent(taskId, e -> new HashSet<>(16));
            dispatchOrgIds.addAll(orgIds);
        }
        return instance.createReportProcess(taskDecomposeDispatchedOrgIds);
    }

    /**
     * 检查取消分发前，是否存在有效的关联单据
     * @param subTaskIds
     * @param orgIds
     * @param modelId
     * @return
     */
    public List<BaseRptProcessRequest> checkExistRelApproveBill(Set<Long> subTaskIds, Set<Long> orgIds, Long modelId) {
        Set<String> decomposeLongNumbers = getDecomposeLongNumber(orgIds, modelId);
        // Long numbers are built the same way as for deletion, so the check covers the same
        // records a following cancellation would remove.
        return TaskDecomposeService.getInstance().checkBeforeCancelDecomposeDispatch(subTaskIds, decomposeLongNumbers, modelId, true);
    }

    /**
     * 删除任务主体记录
     * @param subTaskIds
     * @param orgIds
     */
    public void deleteTaskDispatchData(Set<Long> subTaskIds, Set<Long> orgIds) {
        QFilter qFilter = new QFilter("taskid", "in", subTaskIds);
        qFilter.and("distorg", "in", orgIds);
        // Deletes "eb_taskorg" rows whose task is in subTaskIds and whose org is in orgIds; any
        // pairing of the two sets matches.
        DeleteServiceHelper.delete("eb_taskorg", qFilter.toArray());
    }

    /**
     * 获取任务组织的长编码
     * @param orgIds
     * @param modelId
     * @return
     */
    public Set<String> getDecomposeLongNumber(Set<Long> orgIds, Long modelId) {
        // Members are looked up in the model's cached "Entity" dimension, so the result reflects
        // the cache for modelId.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> decomposeLongNumbers = new HashSet<>(16);
        for (Long orgId : orgIds) {
            Member member = modelCacheHelper.getMember("Entity", orgId);
            // A missing member is skipped, so the result can hold fewer entries than orgIds, and
            // it is empty for empty input.
            if (member != null) {
                decomposeLongNumbers.add("|" + member.getNumber() + "|");
            }
        }
        return decomposeLongNumbers;
    }

    /**
     * 更新任务流程督办人
     * @param suaTaskIds
     * @param orgToSupervisors
     * @return 返回影响记录数
     */
    public int updateTaskProcessSupervisors(Set<Long> suaTaskIds, Map<Long, Set<Long>> orgToSupervisors) {
        // Pure delegation; the returned count comes from the decomposition service.
        return TaskDecomposeService.getInstance().updateTaskProcessSupervisors(suaTaskIds, orgToSupervisors);
    }

    /**
     * 更新任务分解督办人
     * @param taskIds
     * @param orgToSupervisors
     * @return 返回影响记录数
     */
    public int updateTaskDecomposeSupervisors(Set<Long> taskIds, Map<Long, Set<Long>> orgToSupervisors) {
        QFilter qFilter = new QFilter("task", "in", taskIds);
        qFilter.and("org", "in", orgToSupervisors.keySet());
        // Loads decompositions for the given tasks whose org is a key of orgToSupervisors.
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load("eb_taskdecompose_entity",
                "id,task,org,supervisors", qFilter.toArray());
        if (taskDecomposes != null && taskDecomposes.length != 0) {
            int i = 0;
            for (DynamicObject taskDecompose : taskDecomposes) {
                Long orgId = taskDecompose.getLong("org.id");
                DynamicObjectCollection supervisors = taskDecompose.getDynamicObjectCollection("supervisors");
                // Supervisors are replaced, not merged; an org mapped to a null or empty set ends
                // up with no supervisors.
                supervisors.clear();
                Set<Long> supervisorIds = orgToSupervisors.get(orgId);
                if (CollectionUtils.isNotEmpty(supervisorIds)) {
                    for (Long supervisorId : supervisorIds) {
                        DynamicObject _row = supervisors.addNew();
                        _row.set("fbasedataid_id", supervisorId);
                    }
                }
                // The count grows for every loaded record, so the return value equals the number
                // of records loaded and saved.
                i++;
            }
            if (i > 0) {
                SaveServiceHelper.save(taskDecomposes);
            }
            return i;
        }
        return 0;
    }

    /**
     * 更新任务分发组织的督办人
     * @param suaTaskIds
     * @param orgToSupervisors
     * @return 返回影响记录数
     */
    public int updateTaskDisOrgSupervisors(Set<Long> suaTaskIds, Map<Long, Set<Long>> orgToSupervisors) {
        QFilter qFilter = new QFilter("taskid", "in", suaTaskIds);
        qFilter.and("distorg", "in", orgToSupervisors.keySet());
        // Same replacement as for decompositions, but on "eb_taskorg", where supervisors live in
        // entry rows under the "supervisor" field.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskorg",
                "entryentity.supervisor,distorg", qFilter.toArray());
        if (objects != null && objects.length != 0) {
            int i = 0;
            for (DynamicObject object : objects) {
                Long orgId = object.getLong("distorg.id");
                DynamicObjectCollection supervisors = object.getDynamicObjectCollection("entryentity");
                supervisors.clear();
                Set<Long> supervisorIds = orgToSupervisors.get(orgId);
                if (CollectionUtils.isNotEmpty(supervisorIds)) {
                    for (Long supervisorId : supervisorIds) {
                        DynamicObject _row = supervisors.addNew();
                        _row.set("supervisor", supervisorId);
                    }
                }
                i++;
            }
            if (i > 0) {
                SaveServiceHelper.save(objects);
            }
            return i;
        }
        return 0;
    }

    /**
     * 获取任务分发的主体编码集合
     * @param taskIds
     * @return
     */
    public Set<String> getTaskDispatchSaveOrgNumbers(Set<Long> taskIds) {
        QFilter qFilters = new QFilter("taskid", "in", taskIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg.number", qFilters.toArray());
        if (query != null && !query.isEmpty()) {
            // Collecting into a set removes repeated org numbers across tasks; an empty or null
            // query result yields an empty set.
            return query.stream().map(e -> e.getString("distorg.number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 更新任务分发的任务执行人：
     * 针对任务分发保存和任务主体更新人员
     * @param oldExecutors
     * @param receiverId
     * @param taskOrgSet
     */
    public void updateTaskDispatchExecutors(Set<Long> oldExecutors, Long receiverId, Set<String> taskOrgSet) {
        // All three inputs are required; a missing one fails the whole call with KDBizException
        // before anything is loaded.
        if (CollectionUtils.isEmpty(oldExecutors) || IDUtils.isEmptyLong(receiverId) || CollectionUtils.isEmpty(taskOrgSet)) {
            throw new KDBizException("There are illegal parameters.");
        }
        Set<Long> taskIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // key:任务ID_分发组织ID
        taskOrgSet.forEach(e -> {
            // A key such as "12_34" adds task 12 and org 34; keys that do not split into exactly
            // two parts are ignored.
            String[] split = e.split("_");
            if (split.length == 2) {
                taskIds.add(IDUtils.toLong(split[0]));
                orgIds.add(IDUtils.toLong(split[1]));
            }
        });
        // 任务分发保存
        updateTaskDispatchExecutors(oldExecutors, receiverId, taskOrgSet, taskIds, orgIds, "eb_taskdispatchsave");
        // 任务主体
        updateTaskDispatchExecutors(oldExecutors, receiverId, taskOrgSet, taskIds, orgIds, "eb_taskorg");
    }

    private void updateTaskDispatchExecutors(Set<Long> oldExecutors, Long receiverId, Set<String> taskOrgSet, Set<Long> taskIds, Set<Long> orgIds, String entityKey) {
        QFilter qFilter = new QFilter("distorg", "in", orgIds)
                .and("taskid", "in", taskIds);
        // The filter loads the cross product of taskIds and orgIds, which can include pairs never
        // requested; the check below filters against taskOrgSet.
        DynamicObject[] query = BusinessDataServiceHelper.load(entityKey, "distorg,taskid,executors", qFilter.toArray());
        if (query != null && query.length != 0) {
            List<DynamicObject> needUpdate = new ArrayList<>(10);
            for (DynamicObject object : query) {
                String taskId_orgId = object.getString("taskid.id") + "_" + object.getString("distorg.id");
                DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
                // Rows with no executors are left alone, because there is nothing to replace.
                if (!taskOrgSet.contains(taskId_orgId) || CollectionUtils.isEmpty(executors)) {
                    // 不在指定的任务组织中，或分发执行人为空，直接跳过
                    continue;
                }
                Set<Long> executorIds = executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                // removeAll reports whether any old executor was present. Example: executors
                // {1,2,3}, old {2,9} leaves {1,3}, and with receiver 5 the result is {1,3,5}.
                boolean exist = executorIds.removeAll(oldExecutors);
                if (!exist) {
                    continue;
                }
                // 执行人中存在旧执行人，替换为接收人
                executorIds.add(receiverId);
                // The collection is rebuilt from the set, so the original row order is not kept.
                executors.clear();
                for (Long executorId : executorIds) {
                    DynamicObject executor = executors.addNew();
                    // 更新过后的执行人，更新至任务分发
                    executor.set("fbasedataid_id", executorId);
                }
                needUpdate.add(object);
            }
            if (!needUpdate.isEmpty()) {
                SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 获取任务分发的主体ID
     * @param subTaskId
     * @return
     */
    public Set<Long> getTaskDispatchOrgIds(Long subTaskId) {
        // Reads the orgs of the task process rows for one sub-task; repeated orgs collapse in the
        // set, and no rows gives an empty set.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_taskprocess",
                "org",
                new QFilter("task", "=", subTaskId).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Set<Long> orgIds = new HashSet<>(query.size());
            for (DynamicObject object : query) {
                orgIds.add(object.getLong("org"));
            }
            return orgIds;
        }
        return new HashSet<>(0);
    }
}
