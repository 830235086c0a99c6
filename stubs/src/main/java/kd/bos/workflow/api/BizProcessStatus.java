/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.api;

public class BizProcessStatus {

    public String getProcessStatus() {
        return null;
    }

    public String getCurrentNodeName() {
        return null;
    }

    public String getParticipantName() {
        return null;
    }
}
