/*
 * Keeps a per-bill table of report processes that still have to be submitted for a central (Child)
 * approval bill. buildSubmitRecord finds the bill's report processes from its submit filter and
 * rewrites that bill's rows with fsubmit cleared. The markRptSubmit overloads then set fsubmit to
 * '1' as processes are submitted, and the getNotSubmitRptProcessIds overloads read back the rows
 * still at '0'. delSubmitRecord removes all rows of the given bills and is also called inside
 * buildSubmitRecord, so rebuilding a bill replaces its earlier rows rather than adding to them.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 集中填报的模板提报记录
 */
public class CentralBillRptSubmitHelper {
    private static final Log log = LogFactory.getLog(CentralBillRptSubmitHelper.class);
    private static final String insertSql = "insert into  t_eb_centralbillrptsubmit (fid,fbillid,frptprocessid,fsubmit,fmodfiyuser,fmodifytime) values(?,?,?,?,?,?)";
    private static final String updateSql = "update t_eb_centralbillrptsubmit set fsubmit = '1',fmodfiyuser = ?,fmodifytime = ? where fbillid = ? and frptprocessid = ?";
    private static final String delSql = "delete from t_eb_centralbillrptsubmit where fbillid in (%s)";
    private static final String selTempSql = "select frptprocessid from t_eb_centralbillrptsubmit where fbillid = ? and fsubmit = '0'";
    private static final String selTempSqls = "select frptprocessid from t_eb_centralbillrptsubmit where fbillid = ? and fsubmit = '0'";

    /**
     * Writes one unsubmitted row for each report process linked to the bill's submit filter. The
     * call returns with nothing written and old rows kept if the info is null, the type is not
     * Child, there are no templates, no filter is set or loaded, or no process is linked.
     * Templates only gate the call and go to the log; they are never stored.
     */
    public static void buildSubmitRecord(ApproveBillInfo approveBillInfo) {
        if (null == approveBillInfo) {
            return;
        }
        if (!approveBillInfo.isCentralBill()) {
            return;
        }
        Set<Long> templateIds = approveBillInfo.getTemplates();
        if (CollectionUtils.isEmpty(templateIds)) {
            return;
        }
        Long billId = approveBillInfo.getBillId();
        ApproveBillSubMitDim subMitDim = approveBillInfo.getSubMitDim();
        // The filter is loaded from the bill only when the caller did not set one on the info.
        if (subMitDim == null) {
            subMitDim = ApproveBillQuery.getInstance().loadSubMitDimOnBill(approveBillInfo.getBillId());
            if (subMitDim == null) {
                return;
            }
        }
        Set<Long> rptProcessIds = ReportProcessServiceImpl.getInstance().queryRefRptProcessByBill(subMitDim);
        if (rptProcessIds.isEmpty()) {
            return;
        }
        // The capacity comes from the template count, but the loop adds one row per report
        // process.
        List<Object[]> rows = new ArrayList<>(templateIds.size());
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // One global id per report process, and seq walks the ids in step with the loop; for
        // example, three processes use ids[0], ids[1] and ids[2].
        long[] ids = GlobalIdUtil.genGlobalLongIds(rptProcessIds.size());
        int seq = 0;
        for (Long rptProcessId : rptProcessIds) {
            Object[] row = new Object[6];
            row[0] = ids[seq];
            row[1] = billId; // billid
            row[2] = rptProcessId; // rptProcess
            // fsubmit starts false; markRptSubmit later sets it to '1'.
            row[3] = Boolean.FALSE;
            row[4] = userId;
            row[5] = now;
            rows.add(row);
            seq++;
        }
        // The delete and the insert share one transaction, so a failed insert also undoes the
        // delete and the bill keeps its previous rows; the Throwable is rethrown after
        // markRollback.
        try (TXHandle tx = TX.required()) {
            try {
                delSubmitRecord(Collections.singletonList(billId));
                DB.executeBatch(BgFormConstant.DBROUTE, insertSql, rows);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        log.info(String.format("buildSubmitRecord:%s--%s", billId, templateIds));
    }

    /**
     * Marks one bill/process row as submitted and stamps the user and time. If no such row exists,
     * the update changes nothing and no row is created.
     */
    public static void markRptSubmit(Long billId, Long rptProcessId) {
        DB.execute(BgFormConstant.DBROUTE, updateSql, new Object[]{
                UserUtils.getUserId(),
                TimeServiceHelper.now(),
                billId,
                rptProcessId
        });
        log.info(String.format("markRptSubmit:%s--%s", billId, rptProcessId));
    }

    /**
     * Runs the same update for several processes of one bill in a single statement; rptProcessIds
     * must be non-null because toArray is called on it.
     */
    public static void markRptSubmit(Long billId, Collection<Long> rptProcessIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_centralbillrptsubmit set fsubmit = '1',fmodfiyuser = ?,fmodifytime = ? where fbillid = ? and ", new Object[]{
                UserUtils.getUserId(),
                TimeServiceHelper.now(),
                billId
        });
        sqlBuilder.appendIn("frptprocessid", rptProcessIds.toArray());
        DB.execute(BgFormConstant.DBROUTE, sqlBuilder);
        log.info(String.format("markRptSubmit:%s--%s", billId, rptProcessIds));
    }

    /**
     * Deletes every row of the given bills; null or empty input returns without touching the
     * database.
     */
    public static void delSubmitRecord(Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // The placeholder list is sized to billIds.size(), so each id binds to one parameter of
        // the in clause.
        String delSqlStr = String.format(delSql, SqlBatchUtils.getBatchParamsSql(billIds.size()));
        DB.execute(BgFormConstant.DBROUTE, delSqlStr, billIds.toArray());
        log.info(String.format("delSubmitRecord:%s", billIds));
    }

    /**
     * Returns the processes of one bill whose rows still have fsubmit '0', or an empty set if
     * there are none.
     */
    public static Set<Long> getNotSubmitRptProcessIds(Long billId) {
        Set<Long> processIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet("", BgFormConstant.DBROUTE, selTempSql, new Object[]{billId})) {
            for (Row row : dataSet) {
                processIds.add(row.getLong("frptprocessid"));
            }
        }
        return processIds;
    }

    /**
     * 一次性将所有的都取出来
     * @param billIds
     * @return
     */
    public static Map<Long, Set<Long>> getNotSubmitRptProcessIds(Collection<Long> billIds) {
        // Bills with no pending rows get no key, so callers get null from get rather than an empty
        // set.
        Map<Long, Set<Long>> processMap = new HashMap<>(16);
        if (billIds == null || billIds.size() == 0) {
            return processMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fbillid, frptprocessid from t_eb_centralbillrptsubmit where fsubmit = '0' and ");
        sqlBuilder.appendIn("fbillid", billIds.toArray());

        try (DataSet dataSet = DB.queryDataSet("", BgFormConstant.DBROUTE, sqlBuilder)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Long billId = row.getLong("fbillid");
                // Rows with a null or zero bill id are skipped and never become map keys.
                if(billId == null || billId == 0) continue;
                Set<Long> processIds = processMap.computeIfAbsent(billId, k -> new HashSet<>(16));
                processIds.add(row.getLong("frptprocessid"));
            }
        }
        return processMap;
    }

}
