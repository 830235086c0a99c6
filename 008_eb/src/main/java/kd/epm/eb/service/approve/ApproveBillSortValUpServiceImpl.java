/*
 * One-time upgrade that gives a sort value to every approval bill whose fsortval is empty, in
 * order of creation date. The work runs in a new transaction and is guarded by the update record
 * "ApproveBillSortValUp". The record is added only after update() returns, in the same
 * transaction, so on failure both are rolled back and the step runs again on the next upgrade.
 */
package kd.epm.eb.service.approve;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class ApproveBillSortValUpServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("ApproveBillSortValUp")) {
            try {
                if (!UpdateRecordHelper.isUpdated("ApproveBillSortValUp")) {
                    update();
                    UpdateRecordHelper.addRecord("ApproveBillSortValUp", null, null, true);
                }
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setLog(e.getMessage());
                result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
                // Rolling back here also undoes the batch update, so bills are never left half
                // numbered.
                tx.markRollback();
            }
        }
        return result;
    }

    private void update() {
        List<Object[]> approveBillInfo = selApproveBillInfo();
        if (approveBillInfo.size() > 0) {
            // Ascending by fcreatedate; List.sort is stable, so bills with equal dates keep their
            // query order.
            approveBillInfo.sort(Comparator.comparing(row -> (Date) row[0]));
            // One value per bill: the i-th earliest bill gets sortVals[i], so with bills created
            // at t2 < t1 < t3 the bill from t2 takes the first value.
            Long[] sortVals = ApproveBillHelper.getSortVal(approveBillInfo.size());
            int seq = 0;
            for (Object[] billObj : approveBillInfo) {
                // Slot 0 held the date and is overwritten with the sort value, so each array
                // becomes (fsortval, fid) to match the update placeholders.
                billObj[0] = sortVals[seq];
                seq++;
            }
            DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_approvebill set fsortval = ? where fid = ?", approveBillInfo);
        }
    }

    public List<Object[]> selApproveBillInfo() {
        List<Object[]> vals = new LinkedList<>();
        try (DataSet dataSet = DB.queryDataSet("selApproveBillInfo", BgFormConstant.DBROUTE,
                "select fid,fcreatedate,fsortval from t_eb_approvebill")) {
            for (Row row : dataSet) {
                Long sortVal = row.getLong("fsortval");
                // Only bills whose fsortval IDUtils.isNull judges empty are collected; bills that
                // already have a value keep it, and each entry is (create date, fid).
                if (IDUtils.isNull(sortVal)){
                    vals.add(new Object[]{row.getDate("fcreatedate"), row.getLong("fid")});
                }
            }
        }
        return vals;
    }
}
