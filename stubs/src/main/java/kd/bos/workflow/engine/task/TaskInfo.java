/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.task;

public class TaskInfo {

    public String getProcessingPage() {
        return null;
    }

    public Long getProcessInstanceId() {
        return null;
    }
}
