/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.task;

/** A task of a process: the page it is handled on and its process instance. */
public class TaskInfo {

    private String processingPage;
    private Long processInstanceId;

    public TaskInfo() {
    }

    public TaskInfo(String processingPage, Long processInstanceId) {
        this.processingPage = processingPage;
        this.processInstanceId = processInstanceId;
    }

    public String getProcessingPage() {
        return processingPage;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }
}
