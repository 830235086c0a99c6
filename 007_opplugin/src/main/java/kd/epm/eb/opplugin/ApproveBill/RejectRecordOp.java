/*
 * After the reject transaction ends, this records the outcome of the reject for the selected
 * approval bills. It proceeds only when the first selected bill is at a join-audit node. It then
 * updates the status of bills in reject and their processes, saves temporary data for related
 * report processes, and deletes read records. Last, it writes a reject-status row for each
 * selected bill whose last approval record group decided "reject".
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.utils.UserUtils;

public class RejectRecordOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> selectApproveIds = instance.getSelectApproveIds(e.getDataEntities());
        // Only the first selected id decides the join-audit check for the whole batch. An empty
        // selection would throw here.
        Long approveBillId = selectApproveIds.iterator().next();
        boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(approveBillId,true);
        if (!joinAuditNode){
            return;
        }

        List<Long> processIds = new ArrayList<>(16);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds,processIds);
        if(inRejectApproveBills.size() != 0){
            // The related report process ids are added to the processes that
            // updateRejectBillStatus handles together with the bills in reject.
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        //更新驳回单据状态
        instance.updateRejectBillStatus(inRejectApproveBills,processIds);

        //处理关联报表流程的临时数据
        Set<Long> reportProcessIds = instance.getApproveRefReportProcessIds(selectApproveIds);
        instance.saveTmpData(reportProcessIds,selectApproveIds);
        //删除已阅记录
        instance.deleteApproveBillReadRecord(selectApproveIds);

        //记录申请单是否驳回
        List<Object[]> params = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        // One user and one timestamp are shared by every row written in this call.
        Timestamp timestamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        // One id is reserved per selected bill, but only rejected bills use one. index starts at
        // -1 and is incremented before use, so with three selected bills of which two are
        // rejected, pkIds[0] and pkIds[1] are used and pkIds[2] is left unused.
        long[] pkIds = DB.genGlobalLongIds(selectApproveIds.size());
        int index = -1;
        for (Long selectApproveId : selectApproveIds) {
            //判断该申请单是否驳回
            if(isReject(selectApproveId)){
                // Row layout: new id, bill id, the fixed values "1" and 0L, the user, and the
                // time.
                Object[] os = new Object[6];
                ++index;
                os[0] = pkIds[index];
                os[1] = selectApproveId;
                os[2] = "1";
                os[3] = 0L;
                os[4] = userId;
                os[5] = timestamp;
                params.add(os);
            }
        }
        // Nothing is saved when no bill ended in a reject decision.
        if(params.size() != 0){
            instance.saveApproveBillRejectStatus(params);
        }

    }

    private boolean isReject(Long selectApproveId) {
        if(selectApproveId == null)
            return false;
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(selectApproveId));
        if(allApprovalRecord == null || allApprovalRecord.size() == 0){
            return false;
        }
        //获取最后一条流程记录
        IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
        String groupDecisionType = approvalRecordGroup.getGroupDecisionType();

        return "reject".equals(groupDecisionType);
    }
}
