/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {

    default String getGroupDecisionType() {
        return null;
    }

    default List<IApprovalRecordItem> getChildren() {
        return null;
    }

    default String getGroup() {
        return null;
    }
}
