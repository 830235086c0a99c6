/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.service.impl;

public class ServiceFactory {

    /** The workflow service for its interface (over the stand-in's tasks, WorkflowServiceHelper). */
    public static Object getService(Object value) {
        return value == kd.bos.workflow.service.WorkflowService.class ? new kd.bos.workflow.service.WorkflowService() : null;
    }
}
