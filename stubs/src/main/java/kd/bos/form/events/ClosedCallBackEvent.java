/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source == null ? new Object() : source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getActionId() {
        return actionId;
    }
}
