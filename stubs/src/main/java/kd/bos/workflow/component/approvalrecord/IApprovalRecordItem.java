/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {

    default String getTime() {
        return null;
    }

    default String getActivityId() {
        return null;
    }

    default String getAssignee() {
        return null;
    }

    default String getResult() {
        return null;
    }

    default String getActivityName() {
        return null;
    }

    default Object getUserStr() {
        return null;
    }

    default Long getUserId() {
        return null;
    }

    default String getBusinessKey() {
        return null;
    }

    default String getMessage() {
        return null;
    }

    default Long getFormatTime() {
        return null;
    }

    default String getDecisionType() {
        return null;
    }
}
