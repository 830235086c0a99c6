/*
 * Each constant is one date-argument kind for a rule function, pairing a localized display name, a
 * lookup key and a member key. The member keys "period", "memberfun" and "datetime" equal the keys
 * of FunctionItemEnum's PERIOD, MEMBERFUN and DATETIME items, which are tied to
 * RuleFunctionEnum.Date. Callers resolve a kind by key with getEnumByKey and then read its name or
 * member key.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description 取预算期间函数中的日期参数
 */
public enum DateFunctionParamEnum {

    BudgetPeriod(getBudgetPeriod(), "budgetperiod", "period"),
    CurrMember(getCurrMember(), "currmember", "memberfun"),
    Date(getDate(), "date", "datetime");


    private MultiLangEnumBridge name;
    private String key;
    private String memberKey;

    DateFunctionParamEnum(MultiLangEnumBridge name, String key, String memberKey) {
        this.name = name;
        this.key = key;
        this.memberKey = memberKey;
    }

    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("预算期间", "RuleFunctionTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrMember() {
        return new MultiLangEnumBridge("当前成员函数", "RuleFunctionTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDate() {
        return new MultiLangEnumBridge("日期", "RuleFunctionTypeEnum_1", "epm-eb-common");
    }

    /**
     * Linear scan in declaration order that returns the first constant whose key equals value. An
     * unknown or null value returns null, since a key never equals null.
     */
    public static DateFunctionParamEnum getEnumByKey(String value) {
        DateFunctionParamEnum functionType = null;
        for (DateFunctionParamEnum type : DateFunctionParamEnum.values()) {
            if (type.key.equals(value)) {
                functionType = type;
                break;
            }
        }
        return functionType;
    }

    /**
     * The label is resolved through the bridge on every call rather than stored as a string here.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getKey() {
        return key;
    }

    /**
     * Example: getEnumByKey("currmember").getMemberKey() gives "memberfun".
     */
    public String getMemberKey() {
        return memberKey;
    }
}
