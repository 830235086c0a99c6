/*
 * Recomputes the leaf flag of a model's dimension members after import. It reads the member model
 * of each of the model's dimensions and maps it to a member table through DataModelTransEnum,
 * optionally adding the view member table. Each table then gets two updates: members that are some
 * row's parent are set to '0', and members that are no row's parent are set to '1'.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

/**
 * 导入后修复维度成员的叶子节点标识：有下级的成员不是叶子，没有下级的成员是叶子
 */
public class DataModelIsLeafUtil {

    private static final Log log = LogFactory.getLog(DataModelIsLeafUtil.class);

    /**
     * @param toModelID 模型
     * @param value 是否同时修复视图成员(t_eb_viewmember)的叶子标识
     */
    public static void repairDimMemberLeafStatus(Long toModelID, boolean value) {
        // A null or zero model id does nothing.
        if (toModelID == null || toModelID == 0L) {
            return;
        }
        // A LinkedHashSet ensures a table shared by several dimensions is repaired only once, in
        // first-seen order.
        Set<String> memberTables = new LinkedHashSet<>(16);
        try (DataSet ds = DB.queryDataSet("DataModelIsLeafUtil.dims", BgFormConstant.DBROUTE,
                "select fmembermodel from t_eb_dimension where fmodelid = ?", toModelID)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String memberModel = row.getString("fmembermodel");
                if (memberModel == null) {
                    continue;
                }
                // Member models that do not map to a table are skipped.
                String table = DataModelTransEnum.getTableNameByFormID(memberModel);
                if (table != null) {
                    memberTables.add(table);
                }
            }
        }
        if (value) {
            memberTables.add(DataModelTransEnum.viewmember.getTableName());
        }
        for (String table : memberTables) {
            repairTable(table, toModelID);
        }
    }

    private static void repairTable(String table, Long modelId) {
        try {
            // Both updates change only rows whose flag is wrong, so rerunning is harmless.
            // Example: A is B's parent and B has no children, so A goes from '1' to '0' and B from
            // '0' to '1'.
            DB.update(BgFormConstant.DBROUTE, "update " + table + " set fisleaf = '0' where fmodelid = ? and fisleaf = '1' and fid in (select fparentid from "
                    + table + " where fmodelid = ?)", modelId, modelId);
            // The "fparentid is not null" clause matters because a null in a NOT IN subquery makes
            // the test match no row in SQL, and the update would change nothing.
            DB.update(BgFormConstant.DBROUTE, "update " + table + " set fisleaf = '1' where fmodelid = ? and fisleaf = '0' and fid not in (select fparentid from "
                    + table + " where fmodelid = ? and fparentid is not null)", modelId, modelId);
        } catch (Exception e) {
            // 某个成员表修复失败不影响其它表
            log.error("repairDimMemberLeafStatus_" + table, e);
        }
    }
}
