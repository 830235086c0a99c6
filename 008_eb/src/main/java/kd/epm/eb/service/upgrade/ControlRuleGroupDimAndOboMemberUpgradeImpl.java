/*
 * Re-indexes and fills the group-dimension rows of group control rules, then fills the dimension
 * id of each obo range row, as a one-time upgrade step. beforeExecuteSqlWithResult runs upgrade()
 * in its own transaction and skips it once PLANT_KEY is recorded. upgrade() groups group rules by
 * a modelId_bussModelId key and derives each key's ordered dimension list with getControlDimList.
 * It compares that list with the existing t_eb_controlrulegroupdim rows from
 * getAllControlRuleGroupDimMap, collects rows to add in insertList and rows to re-index in
 * groupDimUpdateList, and writes them in two batches. Range rows are then mapped from member to
 * dimension through t_eb_structofdefined and updated in a third batch.
 */
package kd.epm.eb.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合并分组规则表体升级   升级t_eb_controlrulegroupdim合  和历史分组维度字段+用户自定义维度  同时升级归集对象range表body
 */
public  class ControlRuleGroupDimAndOboMemberUpgradeImpl implements IUpgradeService {

    /**
     * Key under which UpdateRecordHelper records a finished run; once it is recorded, later calls
     * skip the upgrade.
     */
    private final static String PLANT_KEY = "groupDimUpgrade";
    private static final Log log = LogFactory.getLog(ControlRuleGroupDimAndOboMemberUpgradeImpl.class);
    /**
     * Batch buffers filled by upgrade() and insertGroupDimRow; upgrade() re-creates insertList and
     * groupDimUpdateList before filling them, so the instance holds the state of one run at a
     * time.
     */
    private List<Object[]> insertList;
    private List<Object[]> groupDimUpdateList;
    /**
     * Assigned only when t_eb_controlruleoborange has rows; it stays null otherwise.
     */
    private List<Object[]> oboMemberUpdateList;


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A new transaction makes the inserts, the updates and the completion record commit or
        // roll back together.
        TXHandle tx = TX.requiresNew("ControlRuleGroupDimAndOboMemberUpgradeService");
        UpgradeResult result;
        try {
            // When a record already exists the upgrade is skipped, so a rerun does not insert the
            // rows a second time.
            if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                result = upgrade();
                result.setLog("controlrule groupdimandobomember upgrade success.");
                // The record is written only after upgrade() returns without throwing, so a failed
                // run leaves no record and the next run retries.
                UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
            } else {
                result = new UpgradeResult();
                result.setLog("this script had invoke.");
            }
        } catch (Throwable e) {
            log.error("controlrule.groupdimandobomember.upgrade.error", e);
            result = new UpgradeResult();
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            // Any Throwable rolls back every batch written so far, and the failure is reported
            // through the result instead of being rethrown.
            tx.markRollback();
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return result;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    private UpgradeResult upgrade() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-controlrule-groupdimandobomember-upgrade.");

        //获取所有集团分组规则 按建模方案和现实建模及基础资料分组
        Map<String, List<Long>> allGroupControlRuleMap = getAllGroupControlRuleMap();
        List<String> modelAndBussList = new ArrayList<>(allGroupControlRuleMap.keySet());

        //一个建模方案和预算建模不为空的表达式维度集合 《建模方案id_现实建模基础资料id ,维度集合》
        Map<String, List<Long>> controlDimMap = new HashMap(16);
        for(String modelAndBuss : modelAndBussList){
            // Keys are built as modelId_bussModelId in getAllGroupControlRuleMap, so splitting on
            // '_' gives back both ids.
            String [] split = modelAndBuss.split("_");
            Long modelId = IDUtils.toLong(split[0]);
            Long bussModelId = IDUtils.toLong(split[1]);
            // Each key's dimension list is computed once and shared by all rules under that key.
            List<Long> controlDimList = getControlDimList(modelId,bussModelId);
            controlDimMap.put(modelAndBuss,controlDimList);
        }

        //【ruleId groupDim】
        Map<Long, List<Map<String, Object>>> allControlRuleGroupDimMap = getAllControlRuleGroupDimMap();

        groupDimUpdateList = new ArrayList<>(16);
        insertList = new ArrayList<>(16);

        for(Map.Entry<String,List<Long>> entry : allGroupControlRuleMap.entrySet()){
            String modelAndBussKey = entry.getKey();
            List<Long> controlDimIds = controlDimMap.get(modelAndBussKey);
            // A key with no dimensions leaves its rules untouched, with nothing inserted and
            // nothing re-indexed.
            if(CollectionUtils.isEmpty(controlDimIds)){
                continue;
            }
            List<Long> controlRuleIds = entry.getValue();
            for(Long controlRuleId : controlRuleIds){
                List<Map<String, Object>> controlRuleGroupDimsByRuleId = allControlRuleGroupDimMap.get(controlRuleId);
                //存在这些分组要更新
                if(CollectionUtils.isNotEmpty(controlRuleGroupDimsByRuleId)){
                    // Indexes the rule's existing rows by dimension id; if two rows share a
                    // dimension, the first one read is kept and the other is not re-indexed.
                    Map<Long, Map<String, Object>> controlRuleGroupDimMapByGroupDimId = controlRuleGroupDimsByRuleId.stream().collect
                            (Collectors.toMap(e -> (Long) e.get("fgroupdim"), e -> e, (v1, v2) -> v1));
                    // Position i in the dimension list becomes fobodimindex i + 1. For dims [101,
                    // 205, 330] with only 205 present, 101 is inserted with index 1, 205's entry
                    // is updated to 2 and 330 is inserted with 3. Existing rows whose dimension is
                    // not in the list are not changed.
                    for(int i = 0;i < controlDimIds.size();i++){
                        Long controlDimId = controlDimIds.get(i);
                        if(controlRuleGroupDimMapByGroupDimId.get(controlDimId) != null){
                            //更新
                            Map<String, Object> objectMap = controlRuleGroupDimMapByGroupDimId.get(controlDimId);
                            Object[] objectsEntry = new Object[]{i + 1, objectMap.get("fentryid")};
                            groupDimUpdateList.add(objectsEntry);
                        }else{
                            insertGroupDimRow(controlRuleId, i, controlDimId);
                        }
                    }
                }else{
                    //插入所有维度
                    for(int i = 0;i < controlDimIds.size();i++){
                        // The rule has no group-dimension rows at all, so every dimension is
                        // inserted with its 1-based position.
                        Long controlDimId = controlDimIds.get(i);
                        insertGroupDimRow(controlRuleId, i, controlDimId);
                    }
                }
            }
        }

        // Inserts run before updates, and each batch is skipped when its list is empty.
        insertRows("fid, fentryid, fseq, fgroupdim, fisobodim, fobodimindex, fismemberrange", "t_eb_controlrulegroupdim", insertList);
        groupDimUpdateRows("t_eb_controlrulegroupdim", groupDimUpdateList);

        //升级t_eb_controlruleoborange
        Map<Long, List<Map<String, Object>>> allControlRuleOboRangeMap = getAllControlRuleOboRangeMap();
        // Range rows are grouped by fobomember, so each member id is looked up only once.
        List<Long> oboMemberIdList = new ArrayList(allControlRuleOboRangeMap.keySet());

        if(CollectionUtils.isNotEmpty(oboMemberIdList)){
            // All member ids are resolved to dimension ids in one IN query.
            Map<Long, Long> dimIdMap = getDimIdMapByMemberIds(oboMemberIdList);
            oboMemberUpdateList = new ArrayList<>(16);
            for(Map.Entry<Long,List<Map<String, Object>>> entry : allControlRuleOboRangeMap.entrySet()){
                Long oboMemberId = entry.getKey();
                List<Map<String, Object>> oboMemberList = entry.getValue();
                for(Map<String, Object> objectMap : oboMemberList){
                    // Every range row of a member gets that member's dimension id in fobodim,
                    // matched by its fentryid.
                    Object[] objectsEntry = new Object[]{dimIdMap.get(oboMemberId), objectMap.get("fentryid")};
                    oboMemberUpdateList.add(objectsEntry);
                }
            }
            oboMemberUpdateRows("t_eb_controlruleoborange",oboMemberUpdateList);
        }

        stats.addInfo("end-controlrule-groupdimandobomember-upgrade.");
        result.setLog(stats.toString());
        return result;
    }

    private void insertGroupDimRow(Long controlRuleId, int i, Long controlDimId) {
        // Values follow the insert column order: rule id, a new global entry id, fseq 0, dimension
        // id, fisobodim '1', the 1-based position as fobodimindex and fismemberrange '0'.
        Object[] objectsEntry = new Object[]{controlRuleId, DBServiceHelper.genGlobalLongId(), 0, controlDimId, '1', i + 1, '0'};
        insertList.add(objectsEntry);
    }

    /**
     * Maps member id to dimension id; member ids that are absent from t_eb_structofdefined get no
     * entry.
     */
    private Map<Long,Long> getDimIdMapByMemberIds(List<Long> oboMemberIdList) {
        Map<Long,Long> dimIdMap = new HashMap(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid ,fdimensionid from t_eb_structofdefined where ");
        sqlBuilder.appendIn("fid",new ArrayList<>(oboMemberIdList));
        DataSet ds = DB.queryDataSet("queryDimIdsByMemberIds", BgBaseConstant.epm, sqlBuilder);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    dimIdMap.put(row.getLong("fid"),row.getLong("fdimensionid"));
                }
            }
        }
        return dimIdMap;
    }

    private Map<Long,List<Map<String,Object>>> getAllControlRuleOboRangeMap() {
        Map<Long,List<Map<String,Object>>> controlRuleOboRangeMap = new HashMap(16);
        // Reads the whole range table and turns each row into a map keyed by column name.
        String sql = "select fid ,fentryid ,fobomember ,fmemrange from t_eb_controlruleoborange;";
        DataSet ds = DB.queryDataSet("queryAllControlRuleOboRange", BgBaseConstant.epm, sql,null);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    Map<String,Object> controlRuleOboRange = new HashMap<>(16);
                    controlRuleOboRange.put("fid",row.getLong("fid"));
                    controlRuleOboRange.put("fentryid",row.getLong("fentryid"));
                    controlRuleOboRange.put("fobomember",row.getLong("fobomember"));
                    controlRuleOboRange.put("fmemrange",row.getString("fmemrange"));
                    // Grouped by member id, so a member used by several ranges maps to all of
                    // their rows.
                    List<Map<String, Object>> controlRuleOboRangeList = controlRuleOboRangeMap.computeIfAbsent(row.getLong("fobomember"), k -> new ArrayList(16));
                    controlRuleOboRangeList.add(controlRuleOboRange);
                }
            }
        }
        return controlRuleOboRangeMap;
    }

    private Map<Long,List<Map<String,Object>>> getAllControlRuleGroupDimMap() {
        Map<Long,List<Map<String,Object>>> controlRuleGroupDimMap = new HashMap(16);
        // Reads every group-dimension row and groups it by rule id (fid); upgrade() uses only
        // fgroupdim and fentryid from these maps.
        String sql = "select fid ,fentryid ,fgroupdim ,fisobodim ,fobodimindex from t_eb_controlrulegroupdim;";
        DataSet ds = DB.queryDataSet("queryAllControlRuleGroupDim", BgBaseConstant.epm, sql,null);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    Map<String,Object> controlRuleGroupDim = new HashMap<>(16);
                    controlRuleGroupDim.put("fid",row.getLong("fid"));
                    controlRuleGroupDim.put("fentryid",row.getLong("fentryid"));
                    controlRuleGroupDim.put("fgroupdim",row.getLong("fgroupdim"));
                    controlRuleGroupDim.put("fisobodim",row.getBoolean("fisobodim"));
                    controlRuleGroupDim.put("fobodimindex",row.getLong("fobodimindex"));
                    List<Map<String, Object>> controlRuleGroupDimList = controlRuleGroupDimMap.computeIfAbsent(row.getLong("fid"), k -> new ArrayList(16));
                    controlRuleGroupDimList.add(controlRuleGroupDim);
                }
            }
        }
        return controlRuleGroupDimMap;
    }

    /**
     * Returns the model's non-system dimensions in fdseq order. When bussModelId is set, it
     * returns instead only those dimensions listed in t_eb_controldimdetail for that model and
     * base-data field, in the order that query returns them.
     */
    private List<Long> getControlDimList(Long modelId, Long bussModelId) {
        List<Long> controlDimList = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        sb.append( "select fid from t_eb_dimension where fmodelid = ")
                .append(modelId)
                .append(" and fissysdimension = '0' order by fdseq;");
        List<Long> dimList = new ArrayList<>(16);
        DataSet ds = DB.queryDataSet("queryUserDefinedDimension", BgBaseConstant.epm, sb.toString(),null);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    dimList.add(row.getLong("fid"));
                }
            }
        }
        if(IDUtils.isNotEmptyLong(bussModelId)){
            //一方是基础资料计算有效预算模型
            StringBuilder sb1 = new StringBuilder();
            sb1.append("select fdimensionid from t_eb_controldimdetail where fid = (select fid from t_eb_bgmcontroldimension where fmodel = ")
                    .append(modelId)
                    .append(" and fbasedatafield = ")
                    .append(bussModelId)
                    .append(");");

            DataSet ds1 = DB.queryDataSet("queryControlDimension", BgBaseConstant.epm, sb1.toString(),null);
            try(ds1){
                if(ds1 != null){
                    for(Row row : ds1){
                        //表达式维度  还得在建模方案的用户自定义维度内
                        if(dimList.contains(row.getLong("fdimensionid"))){
                            controlDimList.add(row.getLong("fdimensionid"));
                        }
                    }
                }
            }
        }else{
            //建模方案的用户自定义维度作为表达式维度
            controlDimList.addAll(dimList);
        }
        return controlDimList;
    }

    /**
     * Builds one placeholder per comma-separated column, so seven columns give
     * values(?,?,?,?,?,?,?). The trailing comma is removed before ')', and nothing runs for a null
     * or empty list.
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        if (paramsList != null && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }

    /**
     * Sets fobodimindex per entry from parameter arrays of {index, fentryid}; a null or empty list
     * returns without touching the database.
     */
    public  void groupDimUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(ebTableName).
                append(" set fobodimindex = ? where fentryid = ?;");

        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * Sets fobodim per entry from parameter arrays of {dimension id, fentryid}.
     */
    public  void oboMemberUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(ebTableName).
                append(" set fobodim = ? where fentryid = ?;");

        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    private Map<String,List<Long>> getAllGroupControlRuleMap(){
        Map<String,List<Long>> groupControlRuleByModelAndBuss = new HashMap(16);
        // Reads only rules with fgroupid > 0 and groups them by modelId_bussModelId; rows (7,
        // model 5, buss 9) and (8, model 5, buss 9) give 5_9 -> [7, 8].
        String sql = "select fid ,fmodelid ,fbussmodelid from t_eb_controlrulemain where fgroupid > 0;";
        DataSet ds = DB.queryDataSet("queryAllGroupControlRule", BgBaseConstant.epm, sql,null);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    List<Long> groupControlRules = groupControlRuleByModelAndBuss.computeIfAbsent(row.getLong("fmodelid") + "_" + row.getLong("fbussmodelid")
                            , k -> new ArrayList(16));
                    groupControlRules.add(row.getLong("fid"));
                }
            }
        }
        return groupControlRuleByModelAndBuss;
    }
}
