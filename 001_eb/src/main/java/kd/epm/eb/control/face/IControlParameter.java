package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 预控参数总接口
 */
public interface IControlParameter {

    /**
     * 设置全局id
     * @param globalId
     */
    void setGlobalId(long globalId);

    /**
     * 获取全局id
     * @return
     */
    long getGlobalId();

    /**
     * 设置计算参数
     * @param calcParameter
     */
    void setCalcParameter(ICalcParameter calcParameter);

    /**
     * 获取计算参数
     * @return
     */
    ICalcParameter getCalcParameter();

    /**
     * 获取控制器参照
     * @return
     */
    IControlManager getControlManager();

    /**
     * 获取数据器参照
     * @return
     */
    IDataManager getDataManager();

    /**
     * 获取结果器参照
     * @return
     */
    IControlResult getResult();

    /**
     * 获取预控工具类
     * @return
     */
    BizUnitUtils getBizUtils();

    /**
     * 获取单据实体标识
     * @return
     */
    String getEntityNumber();

    /**
     * 获取业务id
     * @return
     */
    String getBizId();

    /**
     * 获取业务编码
     * @return
     */
    String getBizNumber();

    /**
     * 获取分录id
     * @return
     */
    String getEntryId();

    /**
     * 获取业务单号
     * @return
     */
    String getBizNo();

    /**
     * 设置单据编号
     * @param value
     */
    void setBizNo(String value);

    /**
     * 获取单据对象
     * @return
     */
    DynamicObject getBizObj();

    /**
     * 获取单据信息
     * @return
     */
    List<Map<String, Object>> getBizObjMaps();

    /**
     * 获取当前操作标识
     * @return
     */
    String getOperation();

    /**
     * 设置当前请求操作
     * @param operation
     */
    void setOperation(String operation);

    /**
     * 是否单据分摊查询
     * @return
     */
    boolean isHasShareQuery();

    /**
     * 设置单据分摊标识(承担共享查询)
     * @param hasShareQuery
     */
    void setHasShareQuery(boolean hasShareQuery);

    /**
     * 是否包含调整检查
     * @return
     */
    boolean isHasAdjustCheck();

    /**
     * 设置调整检查标识
     * @param isAdjustCheck
     */
    void setHasAdjustCheck(boolean isAdjustCheck);

    /**
     * 获取调整金额维度Map(单据表头金额)
     * @return
     */
    Map<String, BigDecimal> getAdjustValueMap();

    /**
     * 设置调整金额(单据表头金额)
     * @param adjustValueMap
     */
    void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap);

    /**
     * 提交值Map(总金额)
     * @return
     */
    Map<String, BigDecimal> getSubmitValueMap();

    /**
     * 设置提交Map(总金额)
     * @param adjustValueMap
     */
    void setSubmitValueMap(Map<String, BigDecimal> adjustValueMap);

    /**
     * 实体下是否有余额控制规则
     * @return
     */
    boolean isHasQueryActControlRule();

    /**
     * 是否有余额控制规则
     * @param hasQueryActControlRule
     */
    void setHasQueryActControlRule(boolean hasQueryActControlRule);

    /**
     * 是否单据幂等性校验
     * @return
     */
    boolean isCheckIdempotent();

    /**
     * 设置单据幂等性校验标识
     * @param checkIdempotent
     */
    void setCheckIdempotent(boolean checkIdempotent);

    /**
     * 实体下是否有预占释放规则
     * @return
     */
    boolean isHasQueryActControlRuleByBudOcc();

    /**
     * 是否有预占释放规则
     * @param value
     */
    void setHasQueryActControlRuleByBudOcc(boolean value);

    /**
     * 设置未填充期间标识
     * @param value
     */
    void setNotFillPeriod(boolean value);

    /**
     * 是否未填充期间标识
     * @return
     */
    boolean isNotFillPeriod();

    /**
     * 设置是否需要预控分摊数据
     * @param value
     */
    void setNeedMappingData(boolean value);

    /**
     * Tells whether mapping data for allocation is needed, as set by setNeedMappingData.
     */
    boolean isNeedMappingData();

    /**
     * 设置是否需要查询集中授权
     * @param centralized
     */
    void setQueryCentralized(boolean centralized);

    /**
     * Tells whether centralized authorization is queried, as set by setQueryCentralized.
     */
    boolean isQueryCentralized();
}
