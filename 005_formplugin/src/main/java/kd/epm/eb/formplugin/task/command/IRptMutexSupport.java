package kd.epm.eb.formplugin.task.command;

public interface IRptMutexSupport {

    default void setEnable(boolean enable) {
        // GAP: body to write
    }

    default boolean isNeedMutexLock() {
        // GAP: body to write
        return false;
    }

    default Object getAppCacheMutexRequestService() {
        // GAP: body to write
        return null;
    }

    default Object getView() {
        // GAP: body to write
        return null;
    }

    default void processMutex() {
        // GAP: body to write
    }
}
