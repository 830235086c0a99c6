/*
 * Creates root task-decomposition records for task distribution rows whose status is '1' and that
 * have no root decomposition yet, then copies each row's executor and supervisors onto the new
 * record as child rows. The entry method first checks a marker stored under PLANT_KEY and runs a
 * cheap existence query. Only then does it call upgrade, which gathers ids and people, inserts the
 * decomposition rows and gets back a map from distribution row id to new decomposition id. That
 * map drives the executor and supervisor inserts. All of this runs inside one new transaction that
 * is marked for rollback on any exception, and the marker is added only after upgrade returns.
 */
package kd.epm.eb.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

public class TaskDecomposeRootRecordUpgradeServiceImpl implements IUpgradeService {
    /**
     * Route to the epm database, used by every query and batch insert in this class.
     */
    private final static DBRoute DB_EPM = DBRoute.of("epm");

    /**
     * Key under which UpdateRecordHelper remembers that this upgrade has run; changing it makes
     * the upgrade run again on databases that already ran it.
     */
    private final static String PLANT_KEY = "TaskDecomposeUpgradeService3";
    
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A new transaction keeps this step's inserts apart from the caller's transaction, so a
        // failure can roll back only this work.
        try (TXHandle tx = TX.requiresNew("TaskDecomposeRootRecordUpgradeService")) {
            try {
                // Already recorded as run: nothing is inserted, and the result still reports
                // success.
                if (UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    result.setLog("this script had invoke.");
                } else {
                    // 3.检查旧编报的更新申报状态数据，如果没有生成过对应的分解记录，则生成分解记录数据并插入
                    if (checkNeedUpgrade()) {
                        // The same log text goes both to the caller and into the stored marker
                        // record.
                        StringBuilder upgradeLog = upgrade();
                        result.setLog(upgradeLog.toString());
                        UpdateRecordHelper.addRecord(PLANT_KEY, upgradeLog.toString(), null, true);
                    } else {
                        result.setLog("don't need upgrade.");
                    }
                }

                // Success is reported whether rows were inserted or none were needed.
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                // The full stack trace is joined with CRLF into the error info, while the log
                // carries only the exception message.
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();

                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }

                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());

                // 终止数据升级
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * Order matters: findNeedData fills the four collections, the root insert returns the
     * distribution-id to decomposition-id map, and only ids in that map get executor and
     * supervisor rows. A sample log is "upgrade success. insertDecomposeRootRecord
     * 3;insertDecomposeRecordExecutors 3;insertDecomposeRecordSupervisors 5;".
     */
    public StringBuilder upgrade() {
        StringBuilder stringBuilder = new StringBuilder();
        Set<Long> taskIds = Sets.newHashSetWithExpectedSize(1024);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(8 * 1024);
        Map<Long, Set<Long>> taskSaveSupervisors = new HashMap<>(1024); //key：分配ID , value：监督人Id
        Map<Long, Long> taskSaveExecutors = new HashMap<>(1024); //key：分配ID , value：执行人Id
        findNeedData(taskIds, orgIds, taskSaveSupervisors, taskSaveExecutors);
        stringBuilder.append("upgrade success. ");           
        Map<Long, Long> saveIdToDecomposeRecordIdMap = insertDecomposeRootRecord(orgIds, taskIds);
        stringBuilder.append("insertDecomposeRootRecord ");
        stringBuilder.append(saveIdToDecomposeRecordIdMap.size());
        stringBuilder.append(";");
        // With no new root records, both child inserts are skipped and the log ends after the
        // first count.
        if (saveIdToDecomposeRecordIdMap.size() > 0) {
            int insertExecutorsCount = insertDecomposeRecordExecutors(saveIdToDecomposeRecordIdMap, taskSaveExecutors);
            stringBuilder.append("insertDecomposeRecordExecutors ");
            stringBuilder.append(insertExecutorsCount);
            stringBuilder.append(";");
            int insertSupervisorsCount = insertDecomposeRecordSupervisors(saveIdToDecomposeRecordIdMap, taskSaveSupervisors);
            stringBuilder.append("insertDecomposeRecordSupervisors ");
            stringBuilder.append(insertSupervisorsCount);
            stringBuilder.append(";");
        }
        return stringBuilder;
    }

    /**
     * Reads status '1' distribution rows. A row with an empty org, task or executor is skipped
     * entirely, so its task and org stay out of the sets and it gets no executor entry.
     * Supervisors are then looked up with the kept distribution row ids as keys.
     */
    private void findNeedData(Set<Long> taskIds, Set<Long> orgIds, Map<Long, Set<Long>> taskSaveSupervisors, Map<Long, Long> taskSaveExecutors) {
        String getDispatchOrgIdsSql = "select fid,forgid,ftask,fexecutorid from t_eb_taskdistorg where ftaskstatus = '1'";
        DataSet dispatchOrgDs = DB.queryDataSet("getTaskSaveDispatchOrgIds", DB_EPM, getDispatchOrgIdsSql, null);
        while (dispatchOrgDs != null && dispatchOrgDs.hasNext()) {
            Row dispatchRow = dispatchOrgDs.next();
            long id = dispatchRow.getLong("fid");
            long dispatchTaskId = dispatchRow.getLong("ftask");
            long dispatchOrgId = dispatchRow.getLong("forgid");
            long dispatchExecutorId = dispatchRow.getLong("fexecutorid");
            if (IDUtils.isEmptyLong(dispatchOrgId) || IDUtils.isEmptyLong(dispatchTaskId) || IDUtils.isEmptyLong(dispatchExecutorId)) {
                continue;
            }
            taskIds.add(dispatchTaskId);
            orgIds.add(dispatchOrgId);
            // Keyed by the distribution row id, so each row has exactly one executor.
            taskSaveExecutors.put(id, dispatchExecutorId);
        }
        if (CollectionUtils.isNotEmpty(taskSaveExecutors.keySet())) {
            SqlBuilder dispatchSupervisorSql = new SqlBuilder();
            dispatchSupervisorSql.append("select fid,fsupervisor from t_eb_tasksupervisor where ");
            // All kept distribution ids go into a single IN list; unlike the org lookup, this
            // query is not split into chunks.
            dispatchSupervisorSql.appendIn("fid", taskSaveExecutors.keySet().toArray());
            DataSet dispatchSupervisorDs = DB.queryDataSet("getDispatchSupervisor", DB_EPM, dispatchSupervisorSql);
            while (dispatchSupervisorDs != null && dispatchSupervisorDs.hasNext()) {
                Row supervisorRow = dispatchSupervisorDs.next();
                long supervisorRowId = supervisorRow.getLong("fid");
                long supervisorId = supervisorRow.getLong("fsupervisor");
                if (IDUtils.isEmptyLong(supervisorRowId) || IDUtils.isEmptyLong(supervisorId)) {
                    continue;
                }
                // Supervisors are grouped per distribution row id, and repeated supervisor ids
                // collapse in the set.
                Set<Long> supervisors = taskSaveSupervisors.computeIfAbsent(supervisorRowId, e -> new HashSet<>(5));
                supervisors.add(supervisorId);
            }
        }
    }

    /**
     * A root record is one whose parent decomposition is null or 0. Each is keyed as
     * task_org_orgView, so task 10, org 20 and view 30 give "10_20_30". Rows with an empty task or
     * org are not recorded.
     */
    private Set<String> getExistRootDecomposeRecord() {
        Set<String> existRootDecomposeRecord = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftask,forg,forgviewid from t_eb_taskdecompose where ");
        sqlBuilder.append("fparentdecompose is null or fparentdecompose = 0");
        DataSet ds = DB.queryDataSet("getExistRootDecomposeRecord", DB_EPM, sqlBuilder);
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            Long task = row.getLong("ftask");
            Long org = row.getLong("forg");
            Long orgView = row.getLong("forgviewid");
            if (IDUtils.isEmptyLong(task) || IDUtils.isEmptyLong(org)) {
                continue;
            }
            // This key format must match the one built in insertDecomposeRootRecord, or existing
            // roots would not be recognised and would be inserted again.
            existRootDecomposeRecord.add(task + "_" + org + "_" + orgView);
        }
        return existRootDecomposeRecord;
    }

    /**
     * Maps each task to its model. Tasks with an empty model are left out, and distribution rows
     * for those tasks are skipped later.
     */
    private Map<Long, Long> getSubTaskModelMap(Set<Long> taskIds) {
        Map<Long, Long> subTaskModelMap = new HashMap<>(16);
        if (taskIds.size() > 0) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid,fmodelid from t_eb_task where ");
            sql.appendIn("fid", taskIds.toArray());
            DataSet ds = DB.queryDataSet("getSubTaskModel", DB_EPM, sql);
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long task = row.getLong("fid");
                Long modelId = row.getLong("fmodelid");
                if (IDUtils.isNotEmptyLong(task) && IDUtils.isNotEmptyLong(modelId)) {
                    subTaskModelMap.put(task, modelId);
                }
            }
        }
        return subTaskModelMap;
    }

    /**
     * Builds each org's long number by wrapping its number in pipes, so number 0101 becomes
     * "|0101|".
     */
    private Map<Long, String> getOrgDecomposeLongNumbers(Set<Long> orgIds) {
        Map<Long, String> orgDecomposeLongNumbers = new HashMap<>(16);
        if (orgIds.size() > 0) {
            // 先查出组织的长代码，组织的长代码组合规则：|编码|
            List<Long> paramIdList = new ArrayList<>(orgIds);
            // The empty loop body is intended: getOrgNumber queries one chunk and returns the next
            // start index. With 2500 orgs it queries [0,1000), [1000,2000) and [2000,2500), then
            // stops at 3000.
            for (int fromIndex = 0; fromIndex < orgIds.size(); fromIndex = getOrgNumber(orgIds, orgDecomposeLongNumbers, paramIdList, fromIndex)) {
            }
        }
        return orgDecomposeLongNumbers;
    }

    private int getOrgNumber(Set<Long> orgIds, Map<Long, String> orgDecomposeLongNumbers, List<Long> paramIdList, int fromIndex) {
        // Clamped to the list size so the last chunk's subList stays in range.
        int toIndex = Math.min(fromIndex + 1000, orgIds.size());
        List<Long> paramIds = paramIdList.subList(fromIndex, toIndex);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fnumber from t_eb_structofent where ");
        sql.appendIn("fid", paramIds.toArray());
        DataSet ds = DB.queryDataSet("getOrgNumber", DB_EPM, sql);
        while (ds != null && ds.hasNext()) {
            Row orgRow = ds.next();
            orgDecomposeLongNumbers.put(orgRow.getLong("fid"), "|" + orgRow.getString("fnumber") + "|");
        }
        // Returns the start of the next 1000-id chunk for the loop in getOrgDecomposeLongNumbers.
        return fromIndex += 1000;
    }

    /**
     * 取编报数据，检查是否有申报状态的数据，且没有生成对应的根节点分解状态
     * 不限制实体类型
     * 生成分解状态数据
     * @param orgIds 分配组织ID
     * @param taskIds 任务ID
     */
    @SuppressWarnings("resource")
    public Map<Long, Long> insertDecomposeRootRecord(Set<Long> orgIds, Set<Long> taskIds) {
        // The three lookups run before the main query so each distribution row can be filtered in
        // memory.
        Map<Long, String> orgDecomposeLongNumbers = getOrgDecomposeLongNumbers(orgIds);
        Set<String> existRootDecomposeRecord = getExistRootDecomposeRecord();
        Map<Long, Long> subTaskModelMap = getSubTaskModelMap(taskIds);
        // 生成分解记录
        String sql = "select fid,forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,forgviewid,ftask from t_eb_taskdistorg where ftaskstatus = '1'";
        DataSet ds = DB.queryDataSet("insertDecomposeRootRecord", DB_EPM, sql);
        List<Object[]> decomposeRecord = Lists.newArrayListWithExpectedSize(8 * 1024);
        Map<String, Long> idRecord = new HashMap<>(8 * 1024); // 记录分配表id和分解表关联关系 key：任务ID-分配组织ID-组织视图，value：分配记录ID
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            Long orgId = row.getLong("forgid");
            Long taskId = row.getLong("ftask");
            Long orgViewId = row.getLong("forgviewid");
            // A row is dropped if it has an empty org or task, already has a root record, has no
            // model for its task, or its org has no long number.
            if (IDUtils.isEmptyLong(orgId) || IDUtils.isEmptyLong(taskId)) {
                continue;
            }
            if (existRootDecomposeRecord.contains(taskId + "_" + orgId + "_" + orgViewId)) {
                continue;
            }
            Long manager = row.getLong("fcreaterid");
            // The creator id fills modifier, manager and creater alike, and the create date fills
            // both date columns.
            Long modifier = row.getLong("fcreaterid");
            Date modifyDate = row.getDate("fcreatedate");
            Long model = subTaskModelMap.get(taskId);
            if (IDUtils.isEmptyLong(model)) {
                continue;
            }
            String longNumber = orgDecomposeLongNumbers.get(orgId);
            if (longNumber == null) {
                continue;
            }
            // Slots follow the column order of the insert statement below. Slot 0 holds the fid
            // until ids are generated, slot 3 the status '1', slot 9 a parent of 0 marking the
            // record as root, and slot 10 the org long number.
            Object[] data = new Object[13];
            data[0] = 0L;
            data[1] = orgId;
            data[2] = taskId;
            data[3] = '1';
            data[4] = modifier;
            data[5] = modifyDate;
            data[6] = manager;
            data[7] = model;
            data[8] = orgViewId;
            data[9] = 0L;
            data[10] = longNumber;
            data[11] = modifier;
            data[12] = modifyDate;
            decomposeRecord.add(data);
            // Remembers which distribution row produced this record, so that its new decomposition
            // id can be mapped back once ids exist.
            idRecord.put(taskId + "_" + orgId + "_" + orgViewId, row.getLong("fid"));
        }
        Map<Long, Long> saveIdToDecomposeRecordIdMap = new HashMap<>(8 * 1024);
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            // One global id per queued record. Each id fills slot 0 and is mapped from the source
            // distribution row id.
            long[] ids = GlobalIdUtil.genGlobalLongIds(decomposeRecord.size());
            for (int i = 0; i < decomposeRecord.size(); i++) {
                decomposeRecord.get(i)[0] = ids[i];
                // The key is rebuilt from slots 2, 1 and 8 (task, org, view) in the same order as
                // idRecord's key.
                saveIdToDecomposeRecordIdMap.put(idRecord.get(decomposeRecord.get(i)[2] + "_" + decomposeRecord.get(i)[1] + "_" + decomposeRecord.get(i)[8]), ids[i]);
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            String backupSql = "insert into t_eb_taskdecompose(fid,forg,ftask,fstatus,fmodifier,fmodifydate,fmanager,fmodel,forgviewid,fparentdecompose,flongnumber,fcreater,fcreatedate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecord);
        }
        return saveIdToDecomposeRecordIdMap;
    }

    /**
     * Ids are drawn for every executor entry but used in order only by rows that got a new root
     * record. For example, 5 executors with 3 matches produce 3 rows using ids[0] to ids[2].
     */
    private Integer insertDecomposeRecordExecutors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Long> taskSaveExecutors) {
        if (taskSaveExecutors.size() == 0) {
            return 0;
        }
        List<Object[]> decomposeRecordExecutors = Lists.newArrayListWithExpectedSize(taskSaveExecutors.size());
        long[] ids = GlobalIdUtil.genGlobalLongIds(taskSaveExecutors.size());
        int i = 0;
        for (Map.Entry<Long, Long> entry : taskSaveExecutors.entrySet()) {
            Long saveId = entry.getKey();
            Long executorId = entry.getValue();
            // Distribution rows that already had a root record, or were dropped during the root
            // insert, are missing from the map and get no executor row.
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                Object[] objects = new Object[3];
                objects[0] = ids[i++];
                objects[1] = saveIdToDecomposeRecordIdMap.get(saveId);
                objects[2] = executorId;
                decomposeRecordExecutors.add(objects);
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecordExecutors)) {
            // fpkid is the child row id, fid the parent decomposition id and fbasedataid the
            // executor id.
            String backupSql = "insert into t_eb_taskdec_executor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordExecutors);
        }
        return decomposeRecordExecutors.size();
    }

    private Integer insertDecomposeRecordSupervisors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Set<Long>> taskSaveSupervisors) {
        if (taskSaveSupervisors.size() == 0) {
            return 0;
        }
        // Totals the supervisors across all sets so the id array covers every possible row;
        // {101:{7,8}, 102:{9}} needs 3 ids.
        int count = 0;
        for (Set<Long> supervisors : taskSaveSupervisors.values()) {
            count = count + supervisors.size();
        }
        List<Object[]> decomposeRecordSupervisors = Lists.newArrayListWithExpectedSize(count);
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;
        for (Map.Entry<Long, Set<Long>> entry : taskSaveSupervisors.entrySet()) {
            Long saveId = entry.getKey();
            // Only distribution rows that received a new root record get supervisor rows, one per
            // supervisor id in the set.
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                Set<Long> supervisors = entry.getValue();
                for (Long supervisor : supervisors) {
                    Object[] objects = new Object[3];
                    objects[0] = ids[i++];
                    objects[1] = saveIdToDecomposeRecordIdMap.get(saveId);
                    objects[2] = supervisor;
                    decomposeRecordSupervisors.add(objects);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecordSupervisors)) {
            String backupSql = "insert into t_eb_taskdec_supervisor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordSupervisors);
        }
        // Returns the number of rows actually inserted, which the upgrade log reports.
        return decomposeRecordSupervisors.size();
    }
    
    private boolean checkNeedUpgrade() {
        String sql1 = "select fid from t_eb_taskdistorg where ftaskstatus = '1'";
        // True when at least one status '1' distribution row exists; ResultSet::next reports
        // whether a first row was returned.
        return DB.query(DB_EPM, sql1, ResultSet::next);
    }
}
