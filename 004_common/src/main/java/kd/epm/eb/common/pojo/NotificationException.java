/*
 * An unchecked exception that carries a notification type, a message and a cause in its own
 * fields. These can be filled through the constructors or through the chaining setters after
 * creation.
 */
package kd.epm.eb.common.pojo;

/**
 * 通知信息实体类
 */
public class NotificationException extends RuntimeException {
    private static final long serialVersionUID = -1L;


    private String typeString;
    private String messageString;
    /**
     * These fields are separate from those kept by RuntimeException, because no constructor passes
     * them to super. Read them through getMessageString and getThrowable rather than getMessage
     * and getCause.
     */
    private Throwable throwable;

    public String getMessageString() {
        return messageString;
    }

    public NotificationException setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public NotificationException setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public NotificationException setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public NotificationException() {
    }

    public NotificationException(String typeString, Throwable throwable) {
        this.typeString = typeString;
        this.throwable = throwable;
    }

    public NotificationException(String typeString, String messageString, Throwable throwable) {
        this.typeString = typeString;
        this.messageString = messageString;
        this.throwable = throwable;
    }
}
