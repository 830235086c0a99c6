/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class TaskEntityImpl extends kd.bos.workflow.engine.task.TaskInfo {

    public DynamicObject getDynamicObject() {
        return null;
    }

    public ExecutionEntity getExecution() {
        return null;
    }
}
