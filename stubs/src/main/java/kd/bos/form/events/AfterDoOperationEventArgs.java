/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class AfterDoOperationEventArgs {

    public Object getOperationResult() {
        return null;
    }

    public String getOperateKey() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
