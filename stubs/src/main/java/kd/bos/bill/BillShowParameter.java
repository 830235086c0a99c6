/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

public class BillShowParameter {

    public Object getAppId() {
        return null;
    }

    public Object getCustomParam(String key) {
        return null;
    }

    public Object getPkId() {
        return null;
    }
}
