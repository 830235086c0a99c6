/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity;

import java.util.List;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity {

    /** The entity's operations: the metadata files declare none. */
    private final List<Operation> operations = new java.util.ArrayList<>();
    public List<Operation> getOperations() {
        return operations;
    }
}
