/*
 * A contract for one dimension member management operation: its key, required permission,
 * parameters, log stats and confirmation flag, its three phases, an optional pre-check, a result
 * message and access to a model cache.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

/**
 * 维度管理中的一个操作（新增、编辑、删除、移动成员等）。
 * 执行顺序：beforeAction（检查，结果见 isBeforeAction）→ doAction → afterAction；
 * isCallBack 为 true 的操作在 beforeAction 中弹出确认，确认后再执行 doAction。
 */
public interface IAction {

    String getActionKey();

    void setActionKey(String actionKey);

    /** 需要的成员权限项，为空时不校验 */
    String getPermKey();

    void setPermKey(String permKey);

    void setStats(LogStats stats);

    boolean isCallBack();

    void setCallBack(boolean callBack);

    /**
     * Carries the operation's input values as an untyped array. Each implementation decides their
     * order and types.
     */
    void setActionParams(Object[] actionParams);

    Object[] getActionParams();

    void beforeAction();

    /**
     * Reports the outcome of the checks made in beforeAction, which decides whether doAction
     * should follow.
     */
    boolean isBeforeAction();

    void doAction();

    void afterAction();

    /** 执行前的校验，没有时为 null */
    IVerification getVerification();

    /** 操作结果（如校验不通过的信息），没有时为空 */
    String getResult();

    IModelCacheHelper getModelCache(Long modelId);
}
