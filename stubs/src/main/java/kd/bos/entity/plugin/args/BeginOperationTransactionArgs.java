/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    public DynamicObject[] getDataEntities() {
        return null;
    }

    public Object getOperationKey() {
        return null;
    }

    public void setCancelOperation(boolean cancelOperation) {
    }

    public boolean isCancelOperation() {
        return false;
    }

    public void setDataEntities(DynamicObject[] dataEntitiesList) {
    }
}
