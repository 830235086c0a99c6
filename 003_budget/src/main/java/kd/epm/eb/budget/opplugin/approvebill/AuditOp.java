/*
 * After the transaction of an approval-bill operation, sets that bill's status field according to
 * which operation ran. The operation key is lower-cased and matched: unsubmit sets "A", submit
 * sets "B", and audit or auditpass set "E". Any other key changes nothing and is only logged. Each
 * bill is reloaded by its bill number and saved on its own.
 */
package kd.epm.eb.budget.opplugin.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作
 */
public class AuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(AuditOp.class);


    private static final String BTN_UNSUBMIT = "unsubmit";
    private static final String BTN_SUBMIT = "submit";
    private static final String BTN_AUDITPASS = "auditpass";
    private static final String BTN_AUDIT = "audit";
    private static final String BTN_UNAUDIT = "unaudit";


    private static final String CON_BILLSTATUS = "billstatus";
    private static final String CON_BILLNO = "billno";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);

        // Lower-casing lets keys match the lower-case constants whatever case the operation uses.
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_UNSUBMIT:
                updateBillStatus(e,"A");
                break;

            case BTN_SUBMIT:
                updateBillStatus(e,"B");
                break;

            // Both audit keys give the same status "E".
            case BTN_AUDITPASS:
            case BTN_AUDIT:
                updateBillStatus(e,"E");
                break;

        }

        // Logged for every operation key, including those that changed no status.
        LOG.info(String.format("bcm_eb_approvebill getOperationKey is %s", e.getOperationKey().toLowerCase()));


    }

    /**
     * An empty entity array skips both the log line and all loads.
     */
    private void updateBillStatus(EndOperationTransactionArgs e, String status) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length > 0) {
            LOG.info(String.format("bcm_eb_approvebill billstatus changed %s", status));
            for (DynamicObject doc : dataEntities) {
                String billnumber = doc.getString(CON_BILLNO);
                try {
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.loadSingle("bcm_eb_approvebill", CON_BILLSTATUS, new QFilter[]{new QFilter(CON_BILLNO, "=", billnumber)});
                    dynamicObject.set(CON_BILLSTATUS, status);
                    DynamicObject[] dy = new DynamicObject[1];
                    dy[0] = dynamicObject;
                    SaveServiceHelper.save(dy);
                } catch (Exception ex) {
                    // Any failure in loading, setting or saving is rethrown as KDBizException
                    // carrying only the message, which aborts the rest of the loop.
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }


}
