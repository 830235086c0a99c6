/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class MessageBoxClosedEvent {

    public String getCallBackId() {
        return null;
    }

    public kd.bos.form.MessageBoxResult getResult() {
        return null;
    }

    public String getResultValue() {
        return null;
    }
}
