/*
 * Scans a bill's workflow approval records to decide whether any approval step other than
 * submission has recorded a result.
 */
package kd.epm.eb.business.approveBill;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 审批单工作流相关
 */
public class ApproveBillWF {

    /**
     * 审批单是否已存在审批处理记录（提交节点的记录不算）
     *
     * @param value 审批单id
     */
    public boolean hasApproveRecord(Long value) {
        // A null or zero id means there is no bill, so there is no record.
        if (value == null || value == 0L) {
            return false;
        }
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(value));
        if (allApprovalRecord == null || allApprovalRecord.isEmpty()) {
            return false;
        }
        // The localized word for submit is matched as a substring, so any activity whose name
        // contains it is skipped.
        String submitName = ResManager.loadKDString("提交", "ApproveBillWF_0", "epm-eb-business");
        for (IApprovalRecordGroup approvalRecord : allApprovalRecord) {
            List<IApprovalRecordItem> children = approvalRecord.getChildren();
            if (children == null) {
                continue;
            }
            for (IApprovalRecordItem child : children) {
                String activityName = child.getActivityName();
                if (activityName != null && activityName.contains(submitName)) {
                    continue;
                }
                // The first non-submit item with a non-empty result ends the scan with true;
                // groups with no children are passed over.
                if (StringUtils.isNotEmpty(child.getResult())) {
                    return true;
                }
            }
        }
        return false;
    }
}
