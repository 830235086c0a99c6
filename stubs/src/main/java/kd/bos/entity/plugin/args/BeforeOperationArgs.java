/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin.args;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends EndOperationTransactionArgs {

    public DynamicObject[] getDataEntities() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public String getOperationKey() {
        return null;
    }

    public void setCancelMessage(String cancelMessage) {
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return null;
    }
}
