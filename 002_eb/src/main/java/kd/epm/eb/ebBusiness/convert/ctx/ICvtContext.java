/*
 * Contract for a currency translation context. It exposes fixed dimension members and query
 * scopes, caches for account exchange methods, change-type change ways and current or prior rate
 * models, a list of values to save, and a free-form key-value store for business extensions. The
 * first three string constants name statement types, and the others are labelled as keys.
 */
package kd.epm.eb.ebBusiness.convert.ctx;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.ebcommon.common.enums.ChangewayEnum;
import kd.epm.eb.common.ebcommon.common.enums.ConvertFormulaEnum;
import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.ExchangeEnum;
import kd.epm.eb.ebBusiness.convert.query.RateModel;
import kd.epm.eb.ebBusiness.sql.Row;

public interface ICvtContext {

    /**
     * These three values are the keys under which CvtContext stores and returns the formula for
     * each statement type.
     */
    public static final String Balance = "balance";
    public static final String ProfitLos = "profitloss";
    public static final String Rights = "rights";

    /**
     * KEY
     */
    public static final String Checking_CTX = "checking_ctx";
    public static final String Checking_CvtCurrency = "checking_currency";
    public static final String Checking_CTX_ACCT = "checking_ctx_acct";
    public static final String Checking_CTX_HANDLE = "Checking_CTX_HANDLE";
    public static final String Checking_CTX_CvtPathRate = "Checking_CTX_CvtPathRate";
    //投资抵消
    public static final String INV_Elim_CTX = "INV_Elim_CTX";


    /**
     * 添加圈定范围
     *
     * @param dimNum
     * @param scope
     */
    void addScope(String dimNum, Pair<String, String[]> scope);

    /**
     * In CvtContext this is a live view of the scopes map.
     */
    Collection<Pair<String, String[]>> getScopes();

    SimpleVo getCvtCurrencyVo();

    /**
     * Returns the currency that was current before the switch.
     */
    SimpleVo switchCvtCurrencyVo(SimpleVo newVal);

    SimpleVo getSrcCurrencyVo();

    SimpleVo getCvtOrgVo();

    SimpleVo getCvtYearVo();

    SimpleVo getCvtPeriodVo();

    SimpleVo getScenarioVo();

    /**
     * 模型
     *
     * @return 模型
     */
    SimpleVo getModelVo();

    /**
     * 获取选择的维度 item  number
     *
     * @return
     */
    String[] getSelectDimKes();

    /**
     * 获取所有度量
     *
     * @return
     */
    String[] getMeasures();


    /**
     * 获取除实体、币别外的固定维度
     *
     * @return
     */
    String[] getFixDims();

    /*
    科目折算方式队列
     */

    /**
     * 不判断是否存在
     * 直接放入队列，供后续其他查询
     *
     * @param cacheItems
     */
    void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> cacheItems);

    /**
     * 判断去除已经缓存的，但获取的仍然是整个集合，因为随时都会要用到
     *
     * @param newList
     */
    void removeHasQueryAccountCvtExchange(Set<String> newList);

    /**
     * Returns null for an account whose exchange method was never added to the cache.
     */
    ExchangeEnum getCvtExchangeOfAccount(String acctNum);


    /*
    变动类型变动方式队列
     */

    /**
     * 不判断是否存在
     * 直接放入队列，供后续其他查询
     *
     * @param cacheItems
     */
    void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> cacheItems);

    /**
     * 判断去除已经缓存的，但获取的仍然是整个集合，因为随时都会要用到
     *
     * @param newList
     */
    void removeHasQueryChangeTypeChangeWay(Set<String> newList);

    /**
     * Returns null for a change type whose change way was never added to the cache.
     */
    ChangewayEnum getChangeWayOfChangeType(String changeTypeNum);

    /*
    汇率模型队列
     */

    /**
     * 设置当前折算币别的汇率模型，供其他汇率查询
     *
     * @param rateModel
     */
    void setRateModel(RateModel rateModel);

    /**
     * In CvtContext a missing rate raises CvtExchangeException rather than returning null.
     */
    RateModel getRateModel(String cvtCurrencyNum);

    /**
     * The prior-period rate model; CvtContext may return null here.
     */
    RateModel getPreRateModel(String cvtCurrencyNum);

    boolean isFirstPeriod();

    boolean willBeConvert();

    void addSaveValPair(Pair<String[], Object> saveValPair);

    List<Pair<String[], Object>> getSaveValPairs();

    DChangeTypeEnum getScenarioInputChangType();

    String getPrePeriod();

    ConvertFormulaEnum getConvertFormulaEnumByType(String type);

    /**
     * 可折算变动类型列表
     *
     * @return
     */
    String[] getExchangeTypeFilter();

    String getRelaWithParentMemb();

    boolean isNeedMonitorDataStatus();

    void setNeedMonitorDataStatus(boolean isMonitored);

    //定义为折算进度检查上下文
    boolean isConvert4Checking();

    /**
     * Returns false unless an implementation overrides it.
     */
    default boolean isConvert4InvElim() {
        return false;
    }

    //结果过滤
    boolean filterRecord(Row row, String... dimExMems);

    <K, V> void put(K key, V value);

    <K, V> V get(K key);

    /**
     * Set through setTemplateId in CvtContext and null until then.
     */
    Object getTemplateId(); // 为报表数据生成所提供

    /**
     * 不会清零的变动类型
     *
     * @return
     */
    List<String> getNoClearChangeType();

    /**
     * In CvtContext this returns the live map that addConvertPathRate fills.
     */
    Map<String, Tuple<String, BigDecimal, BigDecimal>> getConvertPathRate();

    void addConvertPathRate(String key, Tuple<String, BigDecimal, BigDecimal> value);

    /**
     * A fixed member number used as the default for path translation.
     */
    public static String getDefaultCvtATMember4PathCvt() {
        return "ATNone";
    }
}
