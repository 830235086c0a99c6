/*
 * Deletes one report inside a transaction unless one of its list entries has status COMPLETE or
 * COMMIT, then returns a localized message with the total, succeeded and failed counts. The list
 * entries are read first, and a blocking status removes the id from the delete list. Any Throwable
 * rolls back and returns its message in place of the counts.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;

public class ReportRecordHelper {
    public static String delReportRecord(Long reportId) {
        int all = 0;
        int success = 0;
        int fail = 0;
        // 开启事务
        TXHandle tx = TX.required();
        try {
            QFilter filter = new QFilter("report", QCP.equals, reportId);
            String selectFields = "report, reportstatus";
            DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportlistentity",
                    selectFields, new QFilter[] { filter });
            List<Long> canDelIds = new ArrayList<>();
            canDelIds.add(reportId);
            // Removing an id that is already gone does nothing, so several blocking entries still
            // leave the list empty, and the delete then gets no ids.
            doc.forEach(p -> {
                if (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus"))
                        || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus"))) {
                    canDelIds.remove(Long.valueOf(p.getLong("report")));
                }
            });
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportentity"),
                    canDelIds.toArray());
            // Only one report is handled, so all is always 1 and success is 1 or 0; a committed
            // report gives 1, 0, 1.
            all = 1;
            success = canDelIds.size();
            fail = all - success;

        } catch (Throwable e) {
            tx.markRollback();
            return e.getMessage();
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return ResManager.loadResFormat("共%1张单据，成功%2张，失败%3张",
                "ReportRecordHelper_0", "epm-eb-spread", all, success, fail
                );
    }
}
