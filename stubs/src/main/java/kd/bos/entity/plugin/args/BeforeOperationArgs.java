/** Stand-in for the host platform's class of this name: the event argument the host hands to an operation plug-in. */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends EndOperationTransactionArgs {

    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /**
     * Wraps every data entity here, whatever the validation outcome; the host platform's class
     * returns only the entities that passed validation.
     */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> list = new ArrayList<>();
        DynamicObject[] rows = getDataEntities();
        for (int i = 0; i < rows.length; i++) {
            list.add(new ExtendedDataEntity(rows[i], i, 0));
        }
        return list;
    }
}
