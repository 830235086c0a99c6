/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends EndOperationTransactionArgs {

    public Object getOperationKey() {
        return null;
    }

    public DynamicObject[] getDataEntities() {
        return null;
    }
}
