/*
 * Revokes submitted budget application bills through the central approval service, one bill at a
 * time. When the service returns an approval bill number, the reject data and approval attachments
 * tied to that number are deleted for the bill's model. Every bill stays in the operation whatever
 * the revoke returns.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.RejectBillService;

/**
 * 预算申报单撤销操作
 */
public class BgApplyBillUnSubmitOp extends BgApplyBillBaseOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BgApplyBillUnSubmitValidator());
    }

    @Override
    protected void handleOperation(BeginOperationTransactionArgs e) {
        DynamicObject[] billObjs = e.getDataEntities();
        List<DynamicObject> sussBillObjs = new ArrayList<>(16);
        for (DynamicObject applyBillDynamicObj : billObjs) {
            String billNumber = applyBillDynamicObj.getString("billnumber");
            String billType = applyBillDynamicObj.getString("billtype");
            long modelId = applyBillDynamicObj.getLong("model.id");
            // 撤销预算申报单
            String auditBillNumber = CentralAppBillService.getInstance().revokeReportBill(billNumber, billType);
            // 若成功撤销申报单，则需要处理退回信息以及附件清理
            if (auditBillNumber != null) {
                // Both cleanup services take a set of approval bill numbers, so the single number
                // is wrapped in a one-element set.
                Set<String> spNumbers = new HashSet<>(16);
                spNumbers.add(auditBillNumber);
                RejectBillService.getInstance().deleteRejectDataBySpNumbers(spNumbers, modelId);
                ApplyBillAttachmentHelper.removeApproveBillAttachments(spNumbers, modelId);
            }
            sussBillObjs.add(applyBillDynamicObj);
        }

        e.setDataEntities(sussBillObjs.toArray(new DynamicObject[]{}));
    }

    /**
     * Left empty, so a failed revoke changes no bill status.
     */
    @Override
    protected void backStatus4Failed(DynamicObject billObj) {

    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("撤销", "BgApplyBillBaseOp_4", "epm-eb-opplugin");
    }
}
