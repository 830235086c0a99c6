/*
 * Deletes the attachments of each approval bill (eb_centralappbill) of the given model whose bill
 * number is in the set, querying the matching ids and removing attachments bill by bill.
 */
package kd.epm.eb.business.applybill.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报、审批单据附件处理
 */
public class ApplyBillAttachmentHelper {

    /**
     * 审批单据实体
     */
    private static final String CENTRAL_APP_BILL = "eb_centralappbill";

    /**
     * 删除审批单据上的全部附件
     *
     * @param spNumbers 审批单据编号
     * @param modelId   模型id
     */
    public static void removeApproveBillAttachments(Set spNumbers, long modelId) {
        // A null or empty set returns at once, so no query with an empty IN list runs.
        if (spNumbers == null || spNumbers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("billno", QCP.in, spNumbers);
        filter.and(new QFilter("model", QCP.equals, modelId));
        DynamicObjectCollection bills = QueryServiceHelper.query(CENTRAL_APP_BILL, "id", filter.toArray());
        for (DynamicObject bill : bills) {
            AttachmentServiceHelper.remove(CENTRAL_APP_BILL, bill.getLong("id"));
        }
    }
}
