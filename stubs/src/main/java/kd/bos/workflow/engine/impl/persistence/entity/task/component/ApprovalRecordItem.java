/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

public class ApprovalRecordItem {

    public String getUserNameFormat() {
        return null;
    }

    public String getGroupDecisionType() {
        return null;
    }
}
