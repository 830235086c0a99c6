/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

public class OperationContext {

    public static OperationContext get() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public String getOpMethod() {
        return null;
    }

    public String getOpKey() {
        return null;
    }
}
