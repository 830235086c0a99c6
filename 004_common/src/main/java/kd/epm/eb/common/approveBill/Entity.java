package kd.epm.eb.common.approveBill;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;

public class Entity {

    public static class ApproveBillCreateInfo {

        public Set<Long> getTemplates() {
            // GAP: body to write
            return null;
        }

        public Object getBillStatus() {
            // GAP: body to write
            return null;
        }

        public Object getBillNo() {
            // GAP: body to write
            return null;
        }

        public void setId(long billId) {
            // GAP: body to write
        }

        public void setBillNo(String billNo) {
            // GAP: body to write
        }

        public void setBillStatus(String billStatus) {
            // GAP: body to write
        }

        public void setTemplates(HashSet templates) {
            // GAP: body to write
        }

        public void setApproveType(Long approveType) {
            // GAP: body to write
        }

        public void setApproveTypeVersion(Long approveTypeVersion) {
            // GAP: body to write
        }
    }


    public static class LocalApproveRecord {

        public void setType(LocalRecordTypeEnum type) {
            // GAP: body to write
        }

        public void setOpinion(String opinion) {
            // GAP: body to write
        }

        public void setApproveTime(Date approveTime) {
            // GAP: body to write
        }

        public void setApproveUser(Long user) {
            // GAP: body to write
        }

        public void setMainJob(String mainJob) {
            // GAP: body to write
        }
    
        public void setUserName(Object userName) {
            // GAP: body to write
        }

        public Object getApproveUser() {
            // GAP: body to write
            return null;
        }

        public Object getMainJob() {
            // GAP: body to write
            return null;
        }
}


    public static class RejectNodeInfo {

        public boolean isAvailable() {
            // GAP: body to write
            return false;
        }

        public Object getRejectNode() {
            // GAP: body to write
            return null;
        }

        public Long getTaskId() {
            // GAP: body to write
            return null;
        }

        public Long getUserId() {
            // GAP: body to write
            return null;
        }

        public String getRejectOptionNumber() {
            // GAP: body to write
            return null;
        }

        public String getBusinessKey() {
            // GAP: body to write
            return null;
        }

        public void setUserId(Long userId) {
            // GAP: body to write
        }

        public void setTaskId(Long taskId) {
            // GAP: body to write
        }

        public void setBusinessKey(String businessKey) {
            // GAP: body to write
        }

        public void setRejectOptionNumber(String rejectOptionNumber) {
            // GAP: body to write
        }

        public void setRejectNode(WFRejectNodesModel firstRejectNode) {
            // GAP: body to write
        }
    }


    public static class RejectOpinionRecord {

        public void setTime(Date time) {
            // GAP: body to write
        }

        public void setRejectOnReport(boolean rejectOnReport) {
            // GAP: body to write
        }

        public void setOpinion(String opinion) {
            // GAP: body to write
        }

        public void setNodeId(String nodeId) {
            // GAP: body to write
        }

        public void setUserId(Long rejectUser) {
            // GAP: body to write
        }
    }

}
