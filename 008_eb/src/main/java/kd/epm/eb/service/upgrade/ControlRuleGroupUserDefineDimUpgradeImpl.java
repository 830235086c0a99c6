/*
 * Seeds t_eb_controlrulegroupdim from the seven user-defined dimension columns of group control
 * rules. beforeExecuteSqlWithResult runs upgrade() in a new transaction and rolls it back on any
 * Throwable. upgrade() does nothing when SqlBatchUtils reports that the target table already has
 * data. Otherwise getAllControlRuleGroupUserDefinedDim collects the rules that have at least one
 * positive dimension id, and controlRuleGroupUserDefineDimUpgrade turns each filled slot into one
 * inserted row through insertRows.
 */
package kd.epm.eb.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ControlRuleGroupUserDefineDimUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ControlRuleGroupUserDefineDimUpgradeImpl.class);
    /**
     * Number of dim<n>Id slots read per rule, matching the columns fuserdefineddimid1 to
     * fuserdefineddimid7.
     */
    private static final int MAX_USER_DEFINED = 7;
    /**
     * Filled by controlRuleGroupUserDefineDimUpgrade and re-created at its start.
     */
    private List<Object[]> insertList;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = null;
        // The inserts happen in this new transaction and are rolled back together on failure.
        TXHandle tx = TX.requiresNew("ControlRuleGroupUserDefineDimUpgrade");
        try {
            // No completion record is kept; the has-data check in upgrade() is what stops a second
            // run from inserting again.
            result = upgrade();
            result.setLog("controlrule groupuserdefinedim upgrade success.");
        } catch (Throwable e) {
            log.error("controlrule.groupuserdefinedim.upgrade.error", e);
            result = new UpgradeResult();
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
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
        stats.addInfo("begin-controlrule-groupuserdefinedim-upgrade.");
        // Any data in the target table skips the whole seeding, so rows are added only while
        // SqlBatchUtils reports the table as having none.
        if(SqlBatchUtils.hasData("t_eb_controlrulegroupdim")){
            //如果数据库已有数据则返回
            stats.addInfo("controlrule groupuserdefinedim has data.");
            stats.addInfo("end-controlrule-groupuserdefinedim-upgrade.");
            result.setLog(stats.toString());
            return result;
        }
        List<Map<String,Object>> allControlRuleGroupUserDefinedDim = getAllControlRuleGroupUserDefinedDim();
        if(CollectionUtils.isNotEmpty(allControlRuleGroupUserDefinedDim)){
            controlRuleGroupUserDefineDimUpgrade(allControlRuleGroupUserDefinedDim);
            stats.addInfo("controlrule groupuserdefinedim upgrade success.");
        }else{
            stats.addInfo("controlrule groupuserdefinedim has no data.");
        }
        stats.addInfo("end-controlrule-groupuserdefinedim-upgrade.");
        result.setLog(stats.toString());
        return result;
    }

    private void controlRuleGroupUserDefineDimUpgrade(List<Map<String,Object>> allControlRuleGroupUserDefinedDim) {
        insertList = new ArrayList<>(16);
        for(Map<String, Object> map : allControlRuleGroupUserDefinedDim){
            // Slots are scanned from 1 to 7. Rule 9 with dimension ids 11 and 33 in slots 1 and 3
            // and empty other slots gives two rows: (9, new id, 0, 11, '0') and (9, new id, 0, 33,
            // '0').
            for(int i = 1;i <= MAX_USER_DEFINED;i++){
                Long dimId = (Long)(map.get("dim"+ i + "Id"));
                if(!IDUtils.isEmptyLong(dimId)){
                    // Columns are rule id, a new global entry id, fseq 0, dimension id and
                    // fisobodim '0'; fobodimindex is not set here.
                    Object []objectsEntry = new Object[]{map.get("id"),DBServiceHelper.genGlobalLongId(),0,map.get("dim"+ i + "Id"),'0'};
                    insertList.add(objectsEntry);
                }
            }
        }
        insertRows("fid, fentryid, fseq, fgroupdim, fisobodim", "t_eb_controlrulegroupdim", insertList);
    }

    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // One '?' is added per comma-separated column, five for this table, and the trailing comma
        // is removed; a null or empty list executes nothing.
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        if (paramsList != null && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }

    private List<Map<String,Object>> getAllControlRuleGroupUserDefinedDim() {
        List<Map<String,Object>> controlRuleGroupUserDefinedDims = new ArrayList<>(16);

        // distinct removes only identical rows, so a rule joined to two differing defineds rows
        // yields two maps and both sets of inserts.
        String sql = "select distinct a.fid as id ,b.fuserdefineddimid1 as dim1Id ,b.fuserdefineddimid2 as dim2Id ,b.fuserdefineddimid3 as dim3Id ," +
                "b.fuserdefineddimid4 as dim4Id ,b.fuserdefineddimid5 as dim5Id ,b.fuserdefineddimid6 as dim6Id ,b.fuserdefineddimid7 as dim7Id " +
                "from t_eb_controlrulemain a join t_eb_controlruledefineds b on a.fid = b.fid and a.fgroupid > 0;";
        DataSet ds = DB.queryDataSet("queryAllControlRuleGroupUserDefinedDim", BgBaseConstant.epm, sql,null);
        try(ds){
            if(ds != null){
                for(Row row : ds){
                    //获取所有的自定义维度 判断存在
                    boolean upgradeFlag = false;
                    for(int i = 1;i <= MAX_USER_DEFINED;i++){
                        Long dimId = row.getLong("dim"+ i + "Id");
                        // A rule is kept if any slot holds a positive id, and the loop stops at
                        // the first one found.
                        if(dimId > 0L){
                            upgradeFlag = true;
                            break;
                        }
                    }
                    if(upgradeFlag){
                        Map<String,Object> controlRuleGroupUserDefinedDim = new HashMap<>(16);
                        controlRuleGroupUserDefinedDim.put("id",row.getLong("id"));
                        controlRuleGroupUserDefinedDim.put("dim1Id",row.getLong("dim1Id"));
                        controlRuleGroupUserDefinedDim.put("dim2Id",row.getLong("dim2Id"));
                        controlRuleGroupUserDefinedDim.put("dim3Id",row.getLong("dim3Id"));
                        controlRuleGroupUserDefinedDim.put("dim4Id",row.getLong("dim4Id"));
                        controlRuleGroupUserDefinedDim.put("dim5Id",row.getLong("dim5Id"));
                        controlRuleGroupUserDefinedDim.put("dim6Id",row.getLong("dim6Id"));
                        controlRuleGroupUserDefinedDim.put("dim7Id",row.getLong("dim7Id"));
                        controlRuleGroupUserDefinedDims.add(controlRuleGroupUserDefinedDim);
                    }
                }
            }
        }
        return controlRuleGroupUserDefinedDims;
    }
}
