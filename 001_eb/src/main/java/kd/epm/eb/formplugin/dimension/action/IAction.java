package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * 维度管理操作：beforeAction 校验 -> doAction 执行 -> afterAction 收尾。
 * 实现类见表单插件层的 BaseOperationAction；开放接口按同样的流程调用。
 */
public interface IAction {

    String getActionKey();

    void setActionKey(String setActionKey);

    String getPermKey();

    void setPermKey(String permKey);

    void setStats(LogStats stats);

    /**
     * 执行前校验，结果见 isBeforeAction
     */
    void beforeAction();

    boolean isBeforeAction();

    /**
     * 是否需要等待界面回调（确认框等）后再执行
     */
    boolean isCallBack();

    void setCallBack(boolean callBack);

    void doAction();

    void afterAction();

    void setActionParams(Object[] actionParams);

    Object[] getActionParams();

    /**
     * 操作的校验器；表单插件层的实现返回其校验器类型（IVerification），这里不依赖该层的类型
     */
    Object getVerification();

    String getResult();

    IModelCacheHelper getModelCache(Long modelId);
}
