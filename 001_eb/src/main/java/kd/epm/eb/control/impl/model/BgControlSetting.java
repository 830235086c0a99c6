/*
 * Wraps one budget control rule row held as a DynamicObject, reading and writing most rule fields
 * through its nested "mainRuleField" object. When the rule belongs to a group, the account and the
 * user-defined dimension members come from the nested "userDefinedRuleField" object instead.
 * Account number and coefficient are cached in fields after the first read. Callers fill and read
 * the organisation member map, the dimension id list and the default flag, which live only in
 * memory. getKey joins the account with the member numbers of the flagged dimensions to build a
 * matching key.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BaseObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlRuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算控制规则单的设置封装类<br>
 * 兼容一般类型和分组类型的设置
 */
public class BgControlSetting extends BaseObject {

    private static final long serialVersionUID = 470935644891938503L;

    /**
     * Wraps the given object as it is, without checking it or copying it.
     */
    public static BgControlSetting loadFromDynamicobject(DynamicObject object) {
        return new BgControlSetting(object);
    }

    /**
     * 创建默认的控制规则数据行<br>
     * 期间分类、控制类型、系数、是否可超等默认值
     */
    public static BgControlSetting createDefault() {
        DynamicObject object = BgControlRuleUtils.getInterface().createDefaultRuleObj();
        BgControlSetting setting = loadFromDynamicobject(object);
        // Each setter writes into mainRuleField. setCoefficient also fills the coefficient cache,
        // so a later getCoefficient returns ONE without reading the row again.
        setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
        setting.setSettingType(BgControlSettingTypeEnum.MONTH);
        setting.setCoefficient(BigDecimal.ONE);
        setting.setBeyond(false);
        return setting;
    }


    protected BgControlSetting(DynamicObject object) {
        super(object);
    }

    @Override
    public void setObject(DynamicObject object) {
        super.setObject(object);
    }

    /**
     * 当前数据行的组织成员缓存<br>
     * value为多值集合
     */
    private Map<Long, Set<String>> oboMemberNumberMap = new HashMap<>(16);

    public Map<Long, Set<String>> getOboMemberNumberMap() {
        return oboMemberNumberMap;
    }

    public void setOboMemberNumberMap(Map<Long, Set<String>> oboMemberNumberMap) {
        this.oboMemberNumberMap = oboMemberNumberMap;
    }

    /**
     * 设置的组织维度集合
     */
    private List<Long> oboDimIds = new ArrayList<>(16);

    public List<Long> getOboDimIds() {
        return oboDimIds;
    }

    public void setOboDimIds(List<Long> oboDimIds) {
        this.oboDimIds = oboDimIds;
    }

    public Long getId() {
        return getObject().getDynamicObject("mainRuleField").getLong("id");
    }

    public String getAccountName() {
        // A non-empty group id marks a group rule, and its name is taken from the group account in
        // userDefinedRuleField.
        if(IDUtils.isEmptyLong(getGroupId())){
            return getObject().getDynamicObject("mainRuleField").getString("accounts.account.name");
        }
        return getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.groupaccount.name");
    }

    /**
     * 成员信息<br>
     * 维度:成员编码
     */
    private Map<String, String> memberMap = new HashMap<>(10);

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    /**
     * Does nothing for non-group rows. For group rows it maps the account dimension number to the
     * account number, then fills up to seven user-defined slots. Each slot maps its dimension id,
     * as a string, to that slot's member number. For example, userdefineddimid3 = 42 yields key
     * "42" with the number of userdefined3. Slots whose id is null or 0 are skipped, and calling
     * again overwrites the same keys.
     */
    public void initMemberMap() {
        if(IDUtils.isEmptyLong(getGroupId())) {
            return;
        }
        memberMap.put(SysDimensionEnum.Account.getNumber(), getAccountNumber());
        Long dimId;
        for (int i = 1; i <= 7; i++) {
            dimId = getObject().getDynamicObject("userDefinedRuleField").getLong("dimentions.userdefineddimid" + i);
            if (dimId != null && dimId != 0) {
                memberMap.put(String.valueOf(dimId), getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".number"));
            }
        }
    }

    /**
     * Lazy cache for getAccountNumber. Null means not loaded yet, so a row whose number reads as
     * null is read again on every call.
     */
    private String accountNumber = null;

    /**
     * 获取科目编码
     */
    public String getAccountNumber() {
        // Chooses the source field once, using the group id at the time of the first call, then
        // keeps returning the cached value.
        if (accountNumber == null) {
            if (IDUtils.isEmptyLong(getGroupId())) {
                accountNumber = getObject().getDynamicObject("mainRuleField").getString("accounts.account.number");
            } else {
                accountNumber = getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.groupaccount.number");
            }

        }
        return accountNumber;
    }

    public String getGroupAccountName() {
        return getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.groupaccount.name");
    }

    public String getGroupAccountNumber() {
        return getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.groupaccount.number");
    }

    /**
     * 获取期间分类
     */
    public BgControlPeriodTypeEnum getPeriodType() {
        // The stored integer is the enum index written by setPeriodType, so the setter and getter
        // round-trip through getIndex and valueOf.
        BgControlPeriodTypeEnum periodType = BgControlPeriodTypeEnum.valueOf(getObject().getDynamicObject("mainRuleField").getInt("periodclassify"));
        return periodType;
    }

    public void setPeriodType(BgControlPeriodTypeEnum periodType) {
        // A missing object or a null type leaves the row unchanged.
        if (getObject() == null || periodType == null) {
            return;
        }
        getObject().getDynamicObject("mainRuleField").set("periodclassify", periodType.getIndex());
    }

    /**
     * 获取控制类型<br>
     * 累计 or 当前
     */
    public BgControlSettingTypeEnum getSettingType() {
        BgControlSettingTypeEnum settingType = BgControlSettingTypeEnum.valueOf(getObject().getDynamicObject("mainRuleField").getInt("controltype"));
        return settingType;
    }

    public void setSettingType(BgControlSettingTypeEnum controlType) {
        if (getObject() == null || controlType == null) {
            return;
        }
        getObject().getDynamicObject("mainRuleField").set("controltype", controlType.getIndex());
    }

    /**
     * Returns false only when a non-null type other than MONTH is stored. A null type counts as
     * the current period.
     */
    public boolean isCurrPeriod() {
        BgControlSettingTypeEnum controlType = getSettingType();
        if (controlType != null && BgControlSettingTypeEnum.MONTH != controlType) {
            return false;
        }
        return true;
    }

    /**
     * Cache for getCoefficient, kept in step by setCoefficient. Writes made directly to the row
     * after the first read are not seen.
     */
    BigDecimal coefficient = null;

    public BigDecimal getCoefficient() {
        if (coefficient != null) {
            return coefficient;
        }
        coefficient = getObject().getDynamicObject("mainRuleField").getBigDecimal("coefficient");
        // A missing coefficient falls back to ONE, and that fallback is cached too.
        if (coefficient == null) {
            coefficient = BigDecimal.ONE;
        }
        return coefficient;
    }

    public void setCoefficient(BigDecimal coefficient) {
        // A null coefficient leaves both the row and the cache unchanged.
        if (getObject() == null || coefficient == null) {
            return;
        }
        getObject().getDynamicObject("mainRuleField").set("coefficient", coefficient);
        this.coefficient = coefficient;
    }

    public boolean isBeyond() {
        return getObject().getDynamicObject("mainRuleField").getBoolean("isbeyond");
    }

    public void setBeyond(boolean isBeyond) {
        if (getObject() == null) {
            return;
        }
        getObject().getDynamicObject("mainRuleField").set("isbeyond", isBeyond);
    }

    public Long getGroupId() {
        return getObject().getDynamicObject("mainRuleField").getLong("group.id");
    }

    public int getGroupNo() {
        int groupNo = getObject().getDynamicObject("mainRuleField").getInt("group.groupseq");
        return groupNo;
    }

    public String getGroupName() {
        return getObject().getDynamicObject("mainRuleField").getString("group.groupname");
    }

    /**
     * A null dimension yields null. Otherwise the rule's own member is looked up first, using the
     * control parameters and the organisation member map. If that is empty, the lookup falls back
     * to the model and control scheme.
     */
    public String getMemberNumber(BizModel model, BgControlScheme controlScheme, Dimension dimension,
                                  IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap) {
        if (dimension == null) {
            return null;
        }

        //先从规则本身取成员，取不到再按方案取
        String memberNumber = BgControlRuleUtils.getRuleMember(getObject(), dimension, controlParam, oboMemberNumberMap);
        if (StringUtils.isEmpty(memberNumber)) {
            memberNumber = BgControlRuleUtils.getRuleMember(model, controlScheme, getObject(), dimension);
        }
        return memberNumber;
    }

    /**
     * The key starts with the account number, replaced by the group account number when that is
     * non-empty. Each dimension flagged true in hasUserDefinedDimensionMap adds "_" plus its
     * member number. The map must hold an entry for every dimension passed, because a missing
     * entry fails when unboxed. Example: account A, dimension D1 with member m1, and dimension D2
     * with no member on a group rule with D2 outside oboDimIds gives "A_m1_D2".
     */
    public String getKey(BizModel model, BgControlScheme controlScheme, Collection<Dimension> dimensions,
                         IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap,
                         List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        String userDefNumber = null;
        String accountNumber = getAccountNumber();
        if(StringUtils.isNotEmpty(getGroupAccountNumber())){
            accountNumber = getGroupAccountNumber();
        }
        StringBuilder ruleKey = new StringBuilder(accountNumber);
        for (Dimension dimension : dimensions) {
            if(!hasUserDefinedDimensionMap.get(dimension.getId())){
                continue;
            }
            userDefNumber = getMemberNumber(model, controlScheme, dimension, controlParam, oboMemberNumberMap);
            //取到成员编码时直接拼入key
            if (StringUtils.isNotEmpty(userDefNumber)) {
                ruleKey.append("_").append(userDefNumber);
                continue;
            }

            //组匹配时，不在组织维度集合中的维度以维度编码拼入key
            if(IDUtils.isNotEmptyLong(getGroupId())
                    && (!CollectionUtils.isNotEmpty(oboDimIds) || !oboDimIds.contains(dimension.getId()))){
                ruleKey.append("_").append(dimension.getNumber());
            }
        }
        return ruleKey.toString();
    }

    /**
     * Writes the same field that getId reads.
     */
    public void setId(Long id) {
        getObject().getDynamicObject("mainRuleField").set("id", id);
    }

    /**
     * 是否为默认行
     */
    private boolean isDefault = false;

    /**
     * The flag is kept only in this wrapper and is never written to the row.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
