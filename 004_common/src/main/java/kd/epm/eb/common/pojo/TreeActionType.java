package kd.epm.eb.common.pojo;

/**
 * @desc: 树相关操作
 */

public enum TreeActionType {
    /**
     * Four bulk tree actions: expand all, collapse all, check all and uncheck all.
     */
    EXPALL,//展开全部
    CLOSEALL,//折叠全部
    CHECKALL,//勾选全部
    CLEARALL//取消全部

}
