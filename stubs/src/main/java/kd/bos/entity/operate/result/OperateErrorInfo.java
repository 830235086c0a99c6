/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    public void setTitle(String title) {
    }

    public void setMessage(String message) {
    }

    public void setLevel(Object warning) {
    }

    public String getMessage() {
        return null;
    }

    public void setErrorLevel(Object errorLevel) {
    }

    public void setPkValue(Object pkValue) {
    }
}
