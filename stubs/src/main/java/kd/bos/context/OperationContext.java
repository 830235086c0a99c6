/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

public class OperationContext {

    public static OperationContext get() {
        return null;
    }

    public Object getAppId() {
        return null;
    }

    public Object getFormId() {
        return null;
    }

    public Object getOpMethod() {
        return null;
    }

    public Object getOpKey() {
        return null;
    }
}
