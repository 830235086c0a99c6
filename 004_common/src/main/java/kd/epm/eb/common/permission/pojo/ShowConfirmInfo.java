/*
 * Pairs a confirmation prompt message with the callback key of its confirm dialog. It can be built
 * with both values at once, or built empty and filled through the setters, in which case both
 * fields stay null until set.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 弹出消息对象
 */
public class ShowConfirmInfo {

    /**
     * 提示语句
     */
    private String message;
    /**
     * confirm 弹窗 callBackkey
     */
    private String callBackKey;

    public ShowConfirmInfo(String message, String callBackKey) {
        this.message = message;
        this.callBackKey = callBackKey;
    }

    public ShowConfirmInfo() {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public String getMessage() {
        return message;
    }

    public String getCallBackKey() {
        return callBackKey;
    }


}
