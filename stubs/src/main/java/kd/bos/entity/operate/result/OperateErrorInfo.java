/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo implements IOperateInfo {

    private String title;
    private String message;
    private Object level;
    private Object errorLevel;
    private Object pkValue;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setLevel(Object level) {
        this.level = level;
    }

    public Object getLevel() {
        return level;
    }

    public void setErrorLevel(Object errorLevel) {
        this.errorLevel = errorLevel;
    }

    public Object getErrorLevel() {
        return errorLevel;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
