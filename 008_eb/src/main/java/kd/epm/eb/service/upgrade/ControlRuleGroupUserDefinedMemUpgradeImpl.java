/*
 * Rebuilds the dimension rows of control rules whose main record has a group id above zero, so
 * that each row holds one account plus a dimension id and member id for each of seven slots. The
 * entry point runs the work once per recorded key, inside a new transaction. The upgrade step
 * first loads the account ids for each rule. It then loads the existing dimension rows, and that
 * call also fills the backup rows and the member-to-dimension map held in fields. Next it copies
 * the old rows to a backup table, deletes the dimension rows of each rebuilt rule and
 * batch-inserts the rebuilt rows, so the order of these calls matters.
 */
package kd.epm.eb.service.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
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
 * 协同维度数据整改
 **/
public class ControlRuleGroupUserDefinedMemUpgradeImpl implements IUpgradeService {

    /**
     * Key under which UpdateRecordHelper records that this upgrade has run; the entry point checks
     * it, so a later call makes no changes.
     */
    private final static String PLANT_KEY = "groupUserDefMemUpgrade";

    private static final Log log = LogFactory.getLog(ControlRuleGroupUserDefinedMemUpgradeImpl.class);

    /**
     * Rebuilt dimension rows with 17 values each: fid, entry id and account, then a dimension id
     * and member id pair for each of slots 1 to 7; replaced on each upgrade run.
     */
    private List<Object[]> insertNewList;

    /**
     * Copies of the existing dimension rows with 17 values each: fid, a fresh entry id, account,
     * the seven dimension ids, then the seven member ids; filled by the dimension-row query and
     * written before any delete.
     */
    private List<Object[]> insertBackupList;

    /**
     * Maps each member id found in the existing dimension rows to the dimension id stored beside
     * it, so a rebuilt row can restore the pair from the member id alone; when a member id
     * repeats, the last row read wins.
     */
    private Map<Long,Long> memberIdMap;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName){
        // A new transaction keeps the backup, delete and inserts of this upgrade together as one
        // unit, apart from any caller's transaction.
        try(TXHandle tx = TX.requiresNew("ControlRuleGroupUserDefinedMemUpgradeService")){

            UpgradeResult result;
            try{
                // The record is added only after upgrade returns, so a run that throws never adds
                // it.
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    // 待升级项
                    result = upgrade();
                    result.setLog("controlrule groupuserdefinedmem upgrade success.");
                    UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                } else {
                    result = new UpgradeResult();
                    result.setLog("this script had invoke.");
                }
            }catch (final Throwable e){
                ControlRuleGroupUserDefinedMemUpgradeImpl.log.error("controlrule.groupuserdefinedmem.upgrade.error", e);
                result = new UpgradeResult();
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                tx.markRollback();
            }
            return result;
        }
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName){
        // No work runs after the upgrade SQL; the method returns null.
        return null;
    }


    /**
     * 备份协同维度数据，并按科目与维度成员的笛卡尔积重建协同规则维度数据。
     */
    private UpgradeResult upgrade(){
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-controlrule-groupuserdefinedmem-upgrade.");
        // 所有协同规则
        Map<Long, List<Long>> controlRuleAccountMap = getAllGroupControlRuleAccountIdMap();
        // 所有协同维度数据
        Map<Long, List<Map<String, Object>>> controlRuleUserDefinedMap = getAllGroupControlRuleUserDefinedMap();
        // 原协同维度数据备份
        String backupField = "fid ,fentryid ,fgroupaccount ,fuserdefineddimid1 ,fuserdefineddimid2 ,fuserdefineddimid3 ,"
                + "fuserdefineddimid4 ,fuserdefineddimid5 ,fuserdefineddimid6 ,fuserdefineddimid7 ,"
                + "fuserdefinedid1 ,fuserdefinedid2 ,fuserdefinedid3 ,fuserdefinedid4 ,"
                + "fuserdefinedid5 ,fuserdefinedid6 ,fuserdefinedid7";
        // The backup list is filled by the dimension-row query above, so this insert must come
        // after that call; the field list and the array positions both run dimension ids 1 to 7,
        // then member ids 1 to 7.
        insertRows(backupField,"t_eb_controlruledef_bak",insertBackupList);
        insertNewList = new ArrayList<>(16);
        // 待删除的协同规则维度头
        List<Object> delRuleIds = new ArrayList<>(controlRuleAccountMap.size());
        // Only rules with at least one account row are visited, so the dimension rows of a rule
        // without accounts are neither deleted nor rebuilt.
        for(Map.Entry<Long, List<Long>> accountEntry : controlRuleAccountMap.entrySet()) {
            // 当前协同规则下的维度集合(包括科目)
            List<List<Long>> curGroupMemberIds = new ArrayList<>(16);
            // 协同维度选择
            Map<Integer, Set<Long>> chooseMemberIdMap = new HashMap<>(16);
            Long ruleId = accountEntry.getKey();
            List<Long> accounts = accountEntry.getValue();
            curGroupMemberIds.add(accounts);
            List<Map<String, Object>> userDefineds = controlRuleUserDefinedMap.get(ruleId);
            if(CollectionUtils.isNotEmpty(userDefineds)) {
                // 已经存在协同科目数据的，不做处理
                if(IDUtils.isNotEmptyLong((Long)userDefineds.get(0).get("fgroupaccount"))){
                    // If the first dimension row already has a group account, the rule counts as
                    // upgraded and is neither deleted nor rebuilt; only the first row is checked.
                    continue;
                }
                // Rule ids added here have all their dimension rows deleted later, to be replaced
                // by the rows built below.
                delRuleIds.add(ruleId);
                for(Map<String, Object> userDefined : userDefineds) {
                    for (int i = 1; i <= 7; i++) {
                        if(userDefined.get("fuserdefinedid"+i) != null) {
                            // The linked set drops repeated members in a slot and keeps first-seen
                            // order, so the product below yields one row per distinct combination.
                            Set<Long> memberIdSet = chooseMemberIdMap.computeIfAbsent(i, f -> Sets.newLinkedHashSet());
                            memberIdSet.add((Long)userDefined.get("fuserdefinedid"+i));
                        }
                    }
                }
                for(int i = 1; i <= 7; i++){
                    // 当前维度下的成员
                    List<Long> groupMembers = new ArrayList<>(16);
                    Set<Long> members = chooseMemberIdMap.get(i);
                    if(CollectionUtils.isEmpty(members)){
                        // An empty slot gets the single value 0 because a Cartesian product with
                        // any empty list is empty, and that would drop every account of the rule.
                        groupMembers.add(0L);
                    }else{
                        groupMembers.addAll(members);
                    }
                    curGroupMemberIds.add(groupMembers);
                }
                // 笛卡尔积
                curGroupMemberIds = Lists.cartesianProduct(curGroupMemberIds);
                // Example: accounts A1 and A2, slot 1 members M1 and M2 and slots 2 to 7 empty
                // give the lists [A1,A2], [M1,M2] and six times [0]; 2×2 = 4 combinations, so four
                // rows are inserted, each with its own new entry id.
                for (List<Long> curGroupMemberId : curGroupMemberIds) {
                    Object[] objectsEntry = new Object[17];
                    objectsEntry[0] = ruleId;
                    objectsEntry[1] = DBServiceHelper.genGlobalLongId();
                    int index = 2;
                    // Element 0 of a combination is the account; each later element is a member
                    // id, written after the dimension id that memberIdMap gives for it, which
                    // matches the pairwise column order of the insert.
                    for(int i = 0; i < curGroupMemberId.size(); i++){
                        if(i == 0){
                            objectsEntry[index++] = curGroupMemberId.get(i);
                        }else{
                            objectsEntry[index++] = memberIdMap.get(curGroupMemberId.get(i));
                            objectsEntry[index++] = curGroupMemberId.get(i);
                        }
                    }
                    insertNewList.add(objectsEntry);
                }
            }else {
                // A rule with accounts but no dimension rows gets one row per account, with every
                // dimension and member column set to 0.
                delRuleIds.add(ruleId);
                for (Long account : accounts) {
                    Object[] objectsEntry = new Object[17];
                    objectsEntry[0] = ruleId;
                    objectsEntry[1] = DBServiceHelper.genGlobalLongId();
                    objectsEntry[2] = account;
                    objectsEntry[3] = 0L;
                    objectsEntry[4] = 0L;
                    objectsEntry[5] = 0L;
                    objectsEntry[6] = 0L;
                    objectsEntry[7] = 0L;
                    objectsEntry[8] = 0L;
                    objectsEntry[9] = 0L;
                    objectsEntry[10] = 0L;
                    objectsEntry[11] = 0L;
                    objectsEntry[12] = 0L;
                    objectsEntry[13] = 0L;
                    objectsEntry[14] = 0L;
                    objectsEntry[15] = 0L;
                    objectsEntry[16] = 0L;
                    insertNewList.add(objectsEntry);

                }
            }
        }
        // The delete runs after all rows are built and before the insert, and is skipped when no
        // rule was chosen, so an empty IN list is never built.
        if(CollectionUtils.isNotEmpty(delRuleIds)){
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_controlruledefineds where ", new Object[0]);
            sqlBuilder.appendIn("fid",delRuleIds);
            DB.execute(BgBaseConstant.epm,sqlBuilder);
        }
        // Unlike the backup field order, this column order interleaves dimension id and member id
        // per slot, matching the layout of the rebuilt arrays.
        String fields = "fid ,fentryid ,fgroupaccount ,fuserdefineddimid1 ,fuserdefinedid1 ,fuserdefineddimid2 ,"
                + "fuserdefinedid2 ,fuserdefineddimid3 ,fuserdefinedid3 ,"
                + "fuserdefineddimid4 ,fuserdefinedid4 ,fuserdefineddimid5 ,"
                + "fuserdefinedid5 ,fuserdefineddimid6 ,fuserdefinedid6 ,"
                + "fuserdefineddimid7 ,fuserdefinedid7";
        // After this insert, the rows built above are the only dimension rows of the rules deleted
        // above.
        insertRows(fields,"t_eb_controlruledefineds",insertNewList);
        stats.addInfo("end-controlrule-groupuserdefinedmem-upgrade.");
        result.setLog(stats.toString());
        return result;
    }

    /**
     * Reads the accounts of every rule whose main record has a group id above zero and groups the
     * account ids by rule id in read order; rules with no account rows do not appear in the map.
     */
    private Map<Long, List<Long>> getAllGroupControlRuleAccountIdMap() {
        Map<Long, List<Long>> groupControlRuleAccountIdMap = new HashMap<>(16);
        String sql = "select fid ,faccountid from t_eb_controlruleaccount where fid in (select fid from t_eb_controlrulemain where fgroupid > 0);";
        try (DataSet ds = DB.queryDataSet("queryAllGroupControlRuleAccount", BgBaseConstant.epm, sql, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    List<Long> groupControlRuleAccountIds = groupControlRuleAccountIdMap.computeIfAbsent(row.getLong("fid"),
                            k -> new ArrayList<>(16));
                    groupControlRuleAccountIds.add(row.getLong("faccountid"));
                }
            }
        }
        return groupControlRuleAccountIdMap;
    }

    /**
     * Reads the dimension rows of the same rules and groups each row, as a column-name map, under
     * its rule id; as a side effect it resets and fills insertBackupList and memberIdMap, so
     * upgrade must call it before using either field. fentryid is selected but not put in the
     * maps.
     */
    private Map<Long, List<Map<String, Object>>> getAllGroupControlRuleUserDefinedMap() {
        Map<Long, List<Map<String, Object>>> groupControlRuleUserDefinedMap = new HashMap<>(16);
        String sql = "select fid ,fentryid ,fgroupaccount ,fuserdefineddimid1 ,fuserdefineddimid2 ,fuserdefineddimid3 ,"
                + "fuserdefineddimid4 ,fuserdefineddimid5 ,fuserdefineddimid6 ,fuserdefineddimid7 ,"
                + "fuserdefinedid1 ,fuserdefinedid2 ,fuserdefinedid3 ,fuserdefinedid4 ,"
                + "fuserdefinedid5 ,fuserdefinedid6 ,fuserdefinedid7 from "
                + "t_eb_controlruledefineds"
                + " where fid in (select fid from t_eb_controlrulemain where fgroupid > 0);";
        insertBackupList = new ArrayList<>(16);
        memberIdMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryAllGroupControlRuleUserDefined", BgBaseConstant.epm, sql, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<String, Object> groupControlRuleUserDefined = new HashMap<>(16);
                    groupControlRuleUserDefined.put("fid",row.getLong("fid"));
                    groupControlRuleUserDefined.put("fgroupaccount",row.getLong("fgroupaccount"));
                    groupControlRuleUserDefined.put("fuserdefineddimid1",row.getLong("fuserdefineddimid1"));
                    groupControlRuleUserDefined.put("fuserdefineddimid2",row.getLong("fuserdefineddimid2"));
                    groupControlRuleUserDefined.put("fuserdefineddimid3",row.getLong("fuserdefineddimid3"));
                    groupControlRuleUserDefined.put("fuserdefineddimid4",row.getLong("fuserdefineddimid4"));
                    groupControlRuleUserDefined.put("fuserdefineddimid5",row.getLong("fuserdefineddimid5"));
                    groupControlRuleUserDefined.put("fuserdefineddimid6",row.getLong("fuserdefineddimid6"));
                    groupControlRuleUserDefined.put("fuserdefineddimid7",row.getLong("fuserdefineddimid7"));
                    groupControlRuleUserDefined.put("fuserdefinedid1",row.getLong("fuserdefinedid1"));
                    groupControlRuleUserDefined.put("fuserdefinedid2",row.getLong("fuserdefinedid2"));
                    groupControlRuleUserDefined.put("fuserdefinedid3",row.getLong("fuserdefinedid3"));
                    groupControlRuleUserDefined.put("fuserdefinedid4",row.getLong("fuserdefinedid4"));
                    groupControlRuleUserDefined.put("fuserdefinedid5",row.getLong("fuserdefinedid5"));
                    groupControlRuleUserDefined.put("fuserdefinedid6",row.getLong("fuserdefinedid6"));
                    groupControlRuleUserDefined.put("fuserdefinedid7",row.getLong("fuserdefinedid7"));
                    List<Map<String, Object>> groupControlRuleUserDefineds = groupControlRuleUserDefinedMap.computeIfAbsent(row.getLong("fid"),
                            k -> new ArrayList<>(16));
                    groupControlRuleUserDefineds.add(groupControlRuleUserDefined);
                    memberIdMap.put(row.getLong("fuserdefinedid1"),row.getLong("fuserdefineddimid1"));
                    memberIdMap.put(row.getLong("fuserdefinedid2"),row.getLong("fuserdefineddimid2"));
                    memberIdMap.put(row.getLong("fuserdefinedid3"),row.getLong("fuserdefineddimid3"));
                    memberIdMap.put(row.getLong("fuserdefinedid4"),row.getLong("fuserdefineddimid4"));
                    memberIdMap.put(row.getLong("fuserdefinedid5"),row.getLong("fuserdefineddimid5"));
                    memberIdMap.put(row.getLong("fuserdefinedid6"),row.getLong("fuserdefineddimid6"));
                    memberIdMap.put(row.getLong("fuserdefinedid7"),row.getLong("fuserdefineddimid7"));
                    Object[] objectsEntry = new Object[17];
                    objectsEntry[0] = row.getLong("fid");
                    // Each backup row gets a newly generated entry id; the source row's entry id
                    // is not read.
                    objectsEntry[1] = DBServiceHelper.genGlobalLongId();
                    objectsEntry[2] = row.getLong("fgroupaccount");
                    objectsEntry[3] = row.getLong("fuserdefineddimid1");
                    objectsEntry[4] = row.getLong("fuserdefineddimid2");
                    objectsEntry[5] = row.getLong("fuserdefineddimid3");
                    objectsEntry[6] = row.getLong("fuserdefineddimid4");
                    objectsEntry[7] = row.getLong("fuserdefineddimid5");
                    objectsEntry[8] = row.getLong("fuserdefineddimid6");
                    objectsEntry[9] = row.getLong("fuserdefineddimid7");
                    objectsEntry[10] = row.getLong("fuserdefinedid1");
                    objectsEntry[11] = row.getLong("fuserdefinedid2");
                    objectsEntry[12] = row.getLong("fuserdefinedid3");
                    objectsEntry[13] = row.getLong("fuserdefinedid4");
                    objectsEntry[14] = row.getLong("fuserdefinedid5");
                    objectsEntry[15] = row.getLong("fuserdefinedid6");
                    objectsEntry[16] = row.getLong("fuserdefinedid7");
                    insertBackupList.add(objectsEntry);
                }
            }
        }
        return groupControlRuleUserDefinedMap;
    }


    /**
     * Builds one parameterized insert whose placeholder count equals the number of comma-separated
     * names in fieldStr (17 names give 17 question marks) and runs it as a batch with one array
     * per row, so each array must hold that many values in field order; nothing runs when the list
     * is null or empty.
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList){
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        // Drops the trailing comma left by the loop before closing the values list.
        sql.deleteCharAt(sql.length() - 1).append(")");
        if(paramsList!=null && paramsList.size()>0){
            DB.executeBatch(DBRoute.of("epm"),sql.toString(), paramsList);
        }
    }
}
