package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.utils.LogStats;

public interface IAction {

    default Object getActionKey() {
        // GAP: body to write
        return null;
    }

    default void setStats(LogStats stats) {
        // GAP: body to write
    }

    default void beforeAction() {
        // GAP: body to write
    }

    default boolean isCallBack() {
        // GAP: body to write
        return false;
    }

    default boolean isBeforeAction() {
        // GAP: body to write
        return false;
    }

    default void doAction() {
        // GAP: body to write
    }

    default void afterAction() {
        // GAP: body to write
    }
}
