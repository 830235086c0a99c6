/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** A task of a process, with its record (the task's node name, its bill's business key). */
public class TaskEntityImpl extends kd.bos.workflow.engine.task.TaskInfo {

    private DynamicObject dynamicObject;

    public TaskEntityImpl() {
    }

    public TaskEntityImpl(String processingPage, Long processInstanceId, DynamicObject dynamicObject) {
        super(processingPage, processInstanceId);
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ExecutionEntity getExecution() {
        return null;
    }
}
