/*
 * Pairs the name of a listened method with the name of the event it runs for. Both setters return
 * this, so the pair can be built in one chained expression.
 */
package kd.epm.eb.common.pojo;

/**
 * 执行时方法编号 pojo
 */

public class MethodPojo {
    private String listenMethodNameString;
    private String eventNameString;

    public String getListenMethodNameString() {
        return listenMethodNameString;
    }

    public MethodPojo setListenMethodNameString(String listenMethodNameString) {
        this.listenMethodNameString = listenMethodNameString;
        return this;
    }

    public String getEventNameString() {
        return eventNameString;
    }

    public MethodPojo setEventNameString(String eventNameString) {
        this.eventNameString = eventNameString;
        return this;
    }
}
