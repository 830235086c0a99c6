package kd.epm.eb.control.face;

/**
 * 控制管理接口
 */
public interface IControlManager {

    /**
     * 是否标准版
     * @return
     */
    boolean isStandard();

    /**
     * 设置标准版
     * @param value
     */
    void setStandard(boolean value);

    /**
     * 是否返回预算
     * @return
     */
    boolean isReturnBudget();

    /**
     * 设置返回预算
     * @param value
     */
    void setReturnBudget(boolean value);

    /**
     * 是否查询余额
     * @return
     */
    boolean isQueryBalance();

    /**
     * 设置查询余额
     * @param value
     */
    void setQueryBalance(boolean value);

    /**
     * 是否计算余额
     * @return
     */
    boolean isCalcBalance();

    /**
     * 设置计算余额
     * @param value
     */
    void setCalcBalance(boolean value);

    /**
     * 是否查询实占数据
     * @return
     */
    boolean isOccupation();

    /**
     * 设置查询实占
     * @param value
     */
    void setOccupation(boolean value);

    /**
     * 是否查询执行数据
     * @return
     */
    boolean isExecute();

    /**
     * 设置查询执行
     * @param value
     */
    void setExecute(boolean value);

    /**
     * 是否校验余额
     * @return
     */
    Boolean isValidBalance();

    /**
     * 设置校验余额
     * @param value
     */
    void setValidBalance(Boolean value);

    /**
     * 是一个单据请求
     * @return
     */
    boolean isUserRequest();

    /**
     * 设置单据请求
     * @param value
     */
    void setUserRequest(boolean value);

    /**
     * 控制执行删除行
     * @return
     */
    Boolean isDelentry();

    /**
     * 设置删除分录
     * @param bol
     */
    void setDelEntry(Boolean bol);
}
