/*
 * Declares one budget-balance item as pairs of setters and getters with no logic of its own.
 * Identity, time, organisation and account objects, dimension members, control settings and
 * amounts are all stored and read through accessors. Many getters take a boolean that picks one of
 * two parallel member sets. Amount getters often have a String-keyed overload that selects a
 * single entry. The key builders getMemberKey, getBgDataKey and getAcDataKey take the control
 * dimensions, settings and per-id maps from the caller, so one item can yield different keys for
 * different settings.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 预算余额接口
 */
public interface IBudgetBalance {

    /**
     * 设置需要查询预算数据
     * @param isQueryBudget
     */
    void setQueryBudget(boolean isQueryBudget);

    /**
     * 是否需要查询预算数据
     */
    boolean isQueryBudget();

    /**
     * 设置业务id
     * @param bizId
     */
    void setBizId(String bizId);

    /**
     * 获取业务id
     * @return
     */
    String getBizId();

    /**
     * 被引用单据id
     * @param refBizId
     */
    void setRefBizId(String refBizId);

    /**
     * 获取被引用单据id
     * @return
     */
    String getRefBizId();

    /**
     * 设置业务编码
     * @param bizNumber
     */
    void setBizNumber(String bizNumber);

    /**
     * 获取业务编码
     * @return
     */
    String getBizNumber();

    /**
     * 获取统计对象
     * @return
     */
    LogStats getStats();

    /**
     * 设置业务模型对象
     * @param bizModel
     */
    void setBizModel(BizModel bizModel);

    /**
     * 获取业务模型对象
     * @return
     */
    BizModel getBizModel();

    /**
     * 判断业务模型是否相同
     * @param bizModel
     * @return
     */
    boolean checkBizModel(BizModel bizModel);

    /**
     * 设置业务时间
     * @param bizTime
     */
    void setBizTime(Date bizTime);

    /**
     * 获取业务时间
     * @return
     */
    Date getBizTime();

    /**
     * 设置申请单位(承担单位)对象 <单据对象>
     * @param reqUnitObj true申请单位 false承担单位
     * @param unitObj
     */
    void setOrgUnitObj(boolean reqUnitObj, BizOrgUnit unitObj);

    /**
     * 获取申请单位(承担单位)对象 <单据对象>
     * @param reqUnitObj true申请单位 false承担单位
     * @return unitObj
     */
    BizOrgUnit getOrgUnitObj(boolean reqUnitObj);

    /**
     * 设置申请单位身份所属对象 <单据对象>
     * @param unitObj
     */
    void setReqOrgUnitObj(BizOrgUnit unitObj);

    /**
     * 获取申请单位身份所属对象 <单据对象>
     * @return unitObj
     */
    BizOrgUnit getReqOrgUnitObj();

    /**
     * 设置申请科目(承担科目)对象 <单据对象>
     * @param reqAccountObj true申请科目 false承担科目
     * @param accountObj
     */
    void setAccountObj(boolean reqAccountObj, DynamicObject accountObj);

    /**
     * 获取申请科目(承担科目)对象 <单据对象>
     * @param reqAccountObj true申请科目 false承担科目
     * @return accountObj
     */
    DynamicObject getAccountObj(boolean reqAccountObj);

    /**
     * 设置申请科目身份所属对象 <单据对象>
     * @param reqAccountObj
     */
    void setReqAccountObj(DynamicObject reqAccountObj);

    /**
     * 获取申请科目身份所属对象 <单据对象>
     * @return reqAccountObj
     */
    DynamicObject getReqAccountObj();

    /**
     * 设置申请单位(承担单位)对象
     * @param reqUnit true申请单位 false承担单位
     * @param unit
     */
    void setOrgUnit(boolean reqUnit, Member unit);

    /**
     * 获取申请单位(承担单位)对象
     * @param term true申请单位 false承担单位
     * @return unit
     */
    Member getOrgUnit(boolean term);

    /**
     * 设置申请科目(承担科目)对象
     * @param reqAccount true申请科目 false承担科目
     * @param account
     */
    void setAccount(boolean reqAccount, Member account);

    /**
     * 获取申请科目(承担科目)对象
     * @param term true申请科目 false承担科目
     * @return account
     */
    Member getAccount(boolean term);

    /**
     * 申请维度 关联 承担维度
     * @param member
     */
    void setReqMember(Member member);

    /**
     * 获取承担维度对象
     * @return
     */
    Member getReqMember(String dimNum);

    /**
     * 设置映射关系数据 <承担共享的全部数据>
     * @param key
     * @param data
     */
    void setMappingData(String key, Map<String, String> data);

    /**
     * 获取映射关系数据 <承担共享的全部数据>
     * @param key
     * @return
     */
    Map<String, String> getMappingData(String key);

    /**
     * 是否有映射关系数据
     * @return
     */
    boolean hasMappingData();

    /**
     * 设置维度属性
     * @param isReq true申请 false承担
     * @param mem
     */
    void setMember(boolean isReq, Member mem);

    /**
     * 获取维度属性
     * @param isReq
     * @param key
     * @return
     */
    Member getMember(boolean isReq, String key);

    /**
     * 设置扩展属性
     * @param key
     * @param value
     */
    void setProp(String key, String value);

    /**
     * 获取扩展属性
     * @param key
     * @return
     */
    String getProp(String key);

    /**
     * 设置无此维度(申请或承担)
     * @param number 维度编码
     */
    void setHasNoneMember(String number);

    /**
     * 是否无此维度(申请或承担)
     * @param number 维度编码
     */
    boolean hasNoneMember(String number);

    /**
     * Budget-side periods as a list of string lists; getAcPeriod returns the same nested shape for
     * the actual side, so both can be walked the same way.
     */
    List<List<String>> getBgPeriod();

    List<List<String>> getAcPeriod();

    /**
     * Each of these member getters takes a boolean named isReq, as setMember does, and fixes the
     * dimension by method instead of by a String key.
     */
    Member getYear(boolean isReq);

    Member getPeriod(boolean isReq);

    Member getCurrency(boolean isReq);

    Member getChangeType(boolean isReq);

    Member getScenario(boolean isReq);

    Member getVersion(boolean isReq);

    Member getAuditTrail(boolean isReq);

    Member getMetric(boolean isReq);

    /**
     * Gives one full period number per side; getFullPeriodNumberByCalc has no side parameter.
     */
    String getFullPeriodNumber(boolean isReq);

    String getFullPeriodNumberByCalc();

    /**
     * Amounts come in pairs: the no-argument form gives one figure, and the String-keyed overload
     * selects a single entry by key.
     */
    BigDecimal getBudget();

    BigDecimal getBudget(String key);

    BigDecimal getRealBudget();

    BigDecimal getActual();

    BigDecimal getOccupation();

    BigDecimal getOccupation(String key);

    BigDecimal getExecute();

    BigDecimal getExecute(String key);

    BigDecimal getActualChanges();

    BigDecimal getActualChanges(String key);

    /**
     * Amount, occupation amount, execution amount and balance each have a setter, so callers can
     * assign these values directly.
     */
    void setAmount(BigDecimal amount);

    BigDecimal getAmount();

    void setOccAmount(BigDecimal occAmount);

    BigDecimal getOccAmount();

    void setExeAmount(BigDecimal exeAmount);

    BigDecimal getExeAmount();

    void setBalance(BigDecimal balance);

    BigDecimal getBalance();

    /**
     * This boolean is read through a get-prefixed method, not an is-prefixed one, as are the other
     * adjust-check flags below.
     */
    void setAdjustCheckBeyond(boolean adjustCheckBeyond);

    boolean getAdjustCheckBeyond();

    /**
     * Budget values map a String key to one amount, while actual values nest one level deeper: an
     * outer String key maps to an inner String-to-amount map.
     */
    Map<String, BigDecimal> getBudgetValues();

    Map<String, Map<String, BigDecimal>> getActualValues();

    void setSetting(BgControlSetting setting);

    BgControlSetting getSetting();

    /**
     * Unlike getSetting, this returns a list of settings and has no setter in this interface.
     */
    List<BgControlSetting> getActParentGroupSetting();

    /**
     * 获取成员键
     * @return
     */
    String getMemberKey(boolean isBudget, Collection<Dimension> controlDims);

    /**
     * Same as the two-flag-free overload above but with an extra leading limit flag; both return a
     * String key built for the given control dimensions.
     */
    String getMemberKey(boolean limit, boolean isBudget, Collection<Dimension> controlDims);

    /**
     * The short form takes only the dimensions, the parameter and a per-id Boolean map; the long
     * form adds one explicit setting, per-id sets of user dimension members and the setting group
     * ids.
     */
    String getBgDataKey(Collection<Dimension> controlDims, IControlParam param, Map<Long, Boolean> userCtrlMap);

    String getBgDataKey(Collection<Dimension> controlDims, BgControlSetting setting, IControlParam param,
                        Map<Long, Set<String>> userDimMemByBudgetMap, List<Long> settingGroupIds,
                        Map<Long, Boolean> userCtrlMap);

    /**
     * Actual-side counterpart of getBgDataKey, with the same short and long parameter lists.
     */
    String getAcDataKey(Collection<Dimension> controlDims, IControlParam param, Map<Long, Boolean> userMap);

    String getAcDataKey(Collection<Dimension> controlDims, BgControlSetting setting, IControlParam param,
                        Map<Long, Set<String>> userDimMemByBudgetMap, List<Long> settingGroupIds,
                        Map<Long, Boolean> userCtrlMap);

    /**
     * Two control keys with no arguments, one for the general case and one for occupation.
     */
    String getCtrlKey();

    String getCtrlKeyByOcc();

    Map<String, Object> toMap();

    /**
     * Integer-keyed lists of settings; the setter lets the whole map be supplied from outside.
     */
    Map<Integer, List<BgControlSetting>> getGroupRuleMap();

    void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap);

    /**
     * Three String-to-BgData maps, kept apart for budget, budget occupation and actual data.
     */
    Map<String, BgData> getExtBgData();

    Map<String, BgData> getExtBgOcData();

    Map<String, BgData> getExtAcData();

    BgControlScheme getControlScheme();

    void setControlScheme(BgControlScheme controlScheme);

    /**
     * Read-only here: no setter for this flag is declared in this interface.
     */
    boolean isOnlyCheck();

    /**
     * The budget-occupation figures follow the same pattern: a total, the full String-keyed map,
     * and a keyed lookup.
     */
    BigDecimal getBudgetOccupation();

    Map<String, BigDecimal> getBudgetOccupationValues();

    BigDecimal getBudgetOccupation(String key);

    /**
     * Entry id and entry sequence use the boxed Long and Integer types, so null is a possible
     * value.
     */
    Long getEntryId();

    void setEntryId(Long entryId);

    Integer getEntrySeq();

    void setEntrySeq(Integer entrySeq);

    /**
     * The adjust-check group has setters for the flag, balance, budget, amount and
     * no-default-setting flag. Its occupation and budget-occupation getters have no setters here.
     */
    void setAdjustCheckFlag(boolean isAdjustCheck);

    boolean getAdjustCheckFlag();

    void setAdjustCheckBalance(BigDecimal chgBalance);

    BigDecimal getAdjustCheckBalance();

    void setAdjustCheckBudget(BigDecimal chgBudget);

    BigDecimal getAdjustCheckBudget();

    BigDecimal getAdjustCheckOccupation();

    BigDecimal getAdjustCheckBudgetOccupation();

    Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

    Map<String, BgData> getExtAdjustCheckBgOcData();

    /**
     * Added balance is stored separately from the balance set through setBalance.
     */
    void setAddBalance(BigDecimal addBalance);

    BigDecimal getAddBalance();

    /**
     * isAddup and isMonthAddUp are read-only in this interface.
     */
    boolean isAddup();

    /**
     * Set of period strings; a Set keeps each period once.
     */
    Set<String> getHasActualPeriods();

    void setEbByModel(boolean isEbByModel);

    boolean isEbByModel();

    void setAdjustCheckAmount(BigDecimal adjustCheckAmount);

    BigDecimal getAdjustCheckAmount();

    void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting);

    boolean getAdjustCheckNoDefaultSetting();

    boolean isMonthAddUp();

    /**
     * Permission checking is a settable flag, so one item can skip or apply it.
     */
    boolean isCheckPermission();

    void setCheckPermission(boolean checkPermission);

    void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag);

    boolean getQueryBalanceAndBudOccFlag();

    /**
     * Occupation and execution matching are independent flags, each with its own setter.
     */
    boolean isOccMatch();

    void setOccMatch(boolean isOccMatch);

    boolean isExeMatch();

    void setExeMatch(boolean isExeMatch);

    void setAdjustCheckTotalFlag(boolean isTotalFlag);

    boolean getAdjustCheckTotalFlag();

    /**
     * Logging is switched per item through this flag.
     */
    void setNeedLog(boolean needLog);

    boolean isNeedLog();

    /**
     * Read-only set of user-defined dimension strings to query; no setter is declared.
     */
    Set<String> getQueryUserDefDims();
}
