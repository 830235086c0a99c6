/*
 * Upgrade hook that, after the upgrade SQL runs, adds missing control-record columns. It reads the
 * dimension rows to build the set of t_eb_cr tables, then adds each column from
 * BgControlConstant.addCRCols that an existing table lacks, one new transaction per column. A
 * failed column is rolled back and reported, while the loop goes on to the other columns and
 * tables.
 */
package kd.epm.eb.service.control;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.utils.SqlBatchUtils;

public class UpgradeControlRecordImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        Set<String> crTables = getCrTable();
        for (String crTable : crTables) {
            // Dimension rows can name tables that do not exist yet, so those tables are skipped.
            if (SqlBatchUtils.hasTable(crTable)) {
                for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {
                    if (!SqlBatchUtils.hasColumn(crTable, col.p1)) {
                        // The default lets rows already in the table satisfy not null. For
                        // example, tuple (p1, p2, p3) gives "alter table t_eb_crX add (p1 p2
                        // default p3 not null)", so p3 must be a valid SQL literal.
                        String sql = "alter table " + crTable + " add (" + col.p1 + " " + col.p2 + " default " + col.p3 + " not null)";
                        // requiresNew lets each column change commit or roll back on its own.
                        try (TXHandle tx = TX.requiresNew("checkExist" + crTable + col.p1)) {
                            try {
                                DB.execute(BgBaseConstant.epm, sql);
                            } catch (Exception e) {
                                // A failed change is rolled back and the result is marked failed.
                                tx.markRollback();
                                result.setSuccess(false);
                                result.setErrorInfo("alter table " + crTable + " add " + col.p1 + " failed: " + e.getMessage());
                            }
                        }

                    }
                }
            }
        }
        return result;
    }

    public static Set<String> getCrTable() {
        Set<String> crTables = new HashSet<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension ");
        try (DataSet ds = DB.queryDataSet("UpgradeControlRecordImpl", BgBaseConstant.epm, sqlBuilder)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // Null or "0" fields name no table. The set drops duplicates when several rows
                // share one field.
                if (row.getString("fbasedatafield") != null && !row.getString("fbasedatafield").equals("0")) {
                    crTables.add("t_eb_cr" + row.getString("fbasedatafield"));
                }
            }
        }
        return crTables;
    }
}
