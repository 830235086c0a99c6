/*
 * Serializable result of a service call holding a success flag and a message. The no-argument
 * constructor gives a success result with no message.
 */
package kd.epm.eb.service.entity;

import java.io.Serializable;

/**
 * 微服务调用结果：是否成功及消息，序列化为JSON返回调用方
 */
public class MsResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as true, so an object built with the no-argument constructor reports success until
     * setSuccess(false) is called.
     */
    private boolean success = true;

    private String message;

    public MsResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public MsResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
