/*
 * Gives each thread its own TimeCount, created lazily and stored in a ThreadLocal on first
 * request, so timings stay per thread unless the ThreadLocal is changed through getCurrent.
 */
package kd.epm.eb.common.cost;

public class TimeCountBuilder {

    private static final ThreadLocal<TimeCount> current = new ThreadLocal<>();

    public static TimeCount getTimeCount() {
        TimeCount timeCount = getCurrent().get();
        if(timeCount == null) {
            timeCount = new TimeCount();
            getCurrent().set(timeCount);
        }
        return timeCount;
    }

    public static ThreadLocal<TimeCount> getCurrent() {
        return current;
    }

}
