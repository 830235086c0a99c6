/*
 * Runs before the approve_check and reject_check operations and can cancel them with a message. It
 * first rejects any selected bill whose central bill type is Main. It then collects the process
 * ids of bills that are in reject and, for approval only, their related report processes, and
 * cancels if any of those processes is not fully dealt with. For reject_check only, it also
 * cancels when a parent organization has a bill in approval.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * 审批、驳回操作前检查插件
 */
public class ApproveCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if(!"approve_check".equals(operationKey) && !"reject_check".equals(operationKey)){
            return;
        }
        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> selectApproveIds = instance.getSelectApproveIds(e.getDataEntities());

        DynamicObject[] approveBills = BusinessDataServiceHelper.load(selectApproveIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        for (DynamicObject approveBill : approveBills) {
            String billNo = approveBill.getString("billno");
            String centralBillType = approveBill.getString("centralbilltype");
            // The first Main bill found cancels the operation and stops all further checks. Its
            // bill number is the one shown in the message.
            if(CentralBillType.Main.getNumber().equals(centralBillType)){
                e.setCancel(true);
                if("approve_check".equals(operationKey)){
                    e.setCancelMessage(ResManager.loadResFormat(
                            "审批失败，当前单据【%1】存在未审核通过的子审批单","ApproveCheckOp_0","epm-eb-opplugin",billNo));
                } else{
                    e.setCancelMessage(ResManager.loadResFormat(
                            "驳回失败，当前单据【%1】存在未审核通过的子审批单","ApproveCheckOp_1","epm-eb-opplugin",billNo));
                }
                return;
            }
        }

        // Passed empty into getInRejectApproveBills, which may fill it. It is then used as the set
        // of processes to test.
        List<Long> processIds = new ArrayList<>(16);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds,processIds);
        // Only approval also waits on the report processes linked to bills in reject. A reject
        // checks only the processes gathered above.
        if("approve_check".equals(operationKey) && inRejectApproveBills.size() != 0){
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        //查找未处理完成的流程
        Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds,selectApproveIds);

        // Any unfinished process cancels the operation, and each process is listed on its own line
        // in the message.
        if(notAllDealProcesses.size() != 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString(
                    "审批失败，当前单据存在如下未处理完成的驳回报表: \r\n%s","ApproveCheckOp_2", "epm-eb-opplugin",
                    String.join("\r\n",notAllDealProcesses)));
            return;
        }

        if("reject_check".equals(operationKey)){
            // The loop does not stop on a hit, so every bill is checked and the message names the
            // last bill found.
            for (Long selectApproveId : selectApproveIds) {
                String billNo = ApproveUtils.getInstance().isParentEntityInApprove(selectApproveId);
                if(billNo != null){
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadResFormat(
                            "驳回失败，存在上级组织提交的单据【%1】","ApproveCheckOp_3","epm-eb-opplugin",billNo));

                }

            }
        }

    }
}
