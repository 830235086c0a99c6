package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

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

    default void setPermKey(String permKey) {
        // GAP: body to write
    }

    default void setActionKey(String setActionKey) {
        // GAP: body to write
    }

    default String getPermKey() {
        // GAP: body to write
        return null;
    }

    default void setCallBack(boolean callBack) {
        // GAP: body to write
    }

    default void setActionParams(Object[] actionParams) {
        // GAP: body to write
    }

    default Object[] getActionParams() {
        // GAP: body to write
        return null;
    }

    default IVerification getVerification() {
        // GAP: body to write
        return null;
    }

    default String getResult() {
        // GAP: body to write
        return null;
    }

    default IModelCacheHelper getModelCache(Long modelId) {
        // GAP: body to write
        return null;
    }
}
