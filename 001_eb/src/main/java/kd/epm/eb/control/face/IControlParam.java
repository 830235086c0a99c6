/*
 * Joins IBudgetBalance and IControlAmount into one control parameter type. It adds amend amounts,
 * property maps, control type, beyond and warning flags, group keys and balance-check options.
 * getParentMemberkeyByBudget and isOccupation are redeclared with @Override because IControlAmount
 * already declares them. Here isOccupation gains a matching setter, setOccupation.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 预控参数接口
 */
public interface IControlParam extends IBudgetBalance, IControlAmount {

    /**
     * 设置调整金额
     * @param amend
     */
    void setAmend(BigDecimal amend);

    /**
     * 获取调整金额
     * @return
     */
    BigDecimal getAmend();

    /**
     * Object-valued property map, kept apart from the String-valued map of setProps.
     */
    void setPropValueMap(Map<String, Object> localPropValue);

    Map<String, Object> getPropValueMap();

    void setProps(Map<String, String> props);

    Map<String, String> getProps();

    void setApplyField(String applyField);

    String getApplyField();

    void setControlType(ControlTypeEnum controlType);

    ControlTypeEnum getControlType();

    /**
     * Takes budget and occupation amounts as String-keyed maps, plus per-id user dimension member
     * sets, setting group ids and owner group strings. Being void, its outcome can only be seen
     * through state read by other getters.
     */
    void calc(Map<String, BigDecimal> budgets, Map<String, BigDecimal> occupations, Map<Long, Set<String>> userDimMemByBudgetMap, List<Long> groupIds, Set<String> ownerGroups);

    void calcHasPeriods();

    void setBeyondBudget(boolean beyondBudget);

    boolean isBeyondBudget();

    void setFreeType(boolean freeType);

    boolean isFreeType();

    void setBeyondWarning(boolean beyondWarning);

    boolean isBeyondWarning();

    void setWriteOffs(boolean writeOffs);

    boolean isWriteOffs();

    void setGroupKeyHasUserDimFlag(boolean hasFlag);

    boolean getGroupKeyHasUserDimFlag();

    String getMemberKeyByBudget(boolean isReq);

    String getMemberKeyByBudget();

    @Override
    Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> userDimMemByBudgetMap);

    String getMemberKeyByActual();

    /**
     * The two overloads differ only by an explicit leading setting. settingOrg is passed in here,
     * although it is also settable through setSettingOrg.
     */
    String getGroupKey(IControlParam param, Map<Long, Set<String>> userDimMemByBudgetMap, List<Long> settingGroupIds, String settingOrg);

    String getGroupKey(BgControlSetting setting, IControlParam param, Map<Long, Set<String>> userDimMemByBudgetMap,
                       List<Long> settingGroupIds, String settingOrg);

    void setAdjustCheckAmend(BigDecimal amend);

    BigDecimal getAdjustCheckAmend();

    void setBeyondBalanceValue(BigDecimal beyondBalanceValue);

    BigDecimal getBeyondBalanceValue();

    /**
     * Precision is a boxed Integer, so null is a possible value.
     */
    void setBalanceCheckPrecision(Integer precision);

    Integer getBalanceCheckPrecision();

    void setBalanceCheckOccupation(boolean useOccupation);

    boolean isBalanceCheckOccupation();

    void setOccupation(boolean occupation);

    /**
     * @see IControlAmount#isOccupation()
     * @return
     */
    @Override
    boolean isOccupation();

    /**
     * 校验金额精度
     * @param round true调整总额赋值金额,余额校验 false调整明细赋值金额,预算占用分摊和预算总额赋值金额
     * @return
     */
    boolean isCheckNegative(boolean round);

    /**
     * Setter paired with IControlAmount.getBgMemberJson, which has no setter there.
     */
    void setBgMemberJson(String bgMemberJson);

    void setSettingOrg(String settingOrg);

    String getSettingOrg();

    void setEntityNumber(String entityNumber);

    String getEntityNumber();
}
