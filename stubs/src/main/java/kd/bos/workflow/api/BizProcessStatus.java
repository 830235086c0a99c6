/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.api;

public class BizProcessStatus {

    public Object getProcessStatus() {
        return null;
    }

    public Object getCurrentNodeName() {
        return null;
    }

    public String getParticipantName() {
        return null;
    }
}
