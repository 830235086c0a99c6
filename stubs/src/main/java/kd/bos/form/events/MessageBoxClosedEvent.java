/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A message box closed by the user: the callback id it was shown with, the button pressed and the value given. */
public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;
    private final MessageBoxResult result;
    private String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source == null ? new Object() : source);
        this.callBackId = callBackId;
        this.result = result;
        this.resultValue = result == null ? null : result.name();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }
}
