/*
 * Lists account categories, each holding a localized label and a string code; getEnum maps a code
 * back to a constant, and getAccountTypeEnums returns a chosen subset. Codes are not unique:
 * INCOME, COST, EXPENSES and LOSS all carry "10", so a code lookup cannot tell them apart. The
 * three EB_ constants have their own codes, "15" to "17", but load the same resource keys, and so
 * the same text, as INCOME, COST and EXPENSES.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum AccountTypeEnum {

    ASSET(getASSET(), "1"), // 资产
    DEBT(getDEBT(), "2"), // 负债
    RIGHTS(getRIGHTS() , "3"), // 权益
    INCOME(getINCOME() , "10"), // 收入
    COST(getCOST() , "10"), // 成本
    EXPENSES(getEXPENSES() , "10"), // 费用
    LOSS(getLOSS() , "10"), // 损益
    CASHFLOW(getCASHFLOW() , "7"), // 现金流量
    EXCHANGERATE(getEXCHANGERATE() , "8"), // 汇率类
    UNFINNANCE(getUNFINNANCE() , "9"), // 非财务类
    OTHERS(getOTHERS() , "11"), // 其他


    EB_NOTYPE(getEB_NOTYPE(), "12"),      // 不分类型

    // 费用预算科目分类：收入、成本、费用
    EB_INCOME(getEB_INCOME(), "15"),
    EB_COST(getEB_COST(), "16"),
    EB_EXPENSES(getEB_EXPENSES(), "17")

    ;

    /**
     * getName resolves this bridge on each call, so the text follows the current language.
     */
    public final MultiLangEnumBridge bridge;

    public final String index;

    AccountTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;

    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    private static MultiLangEnumBridge getASSET() {
        return new MultiLangEnumBridge("资产", "AccountTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDEBT() {
        return new MultiLangEnumBridge("负债", "AccountTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRIGHTS() {
        return new MultiLangEnumBridge("权益", "AccountTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getINCOME() {
        return new MultiLangEnumBridge("收入", "AccountTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOST() {
        return new MultiLangEnumBridge("成本", "AccountTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXPENSES() {
        return new MultiLangEnumBridge("费用", "AccountTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getLOSS() {
        return new MultiLangEnumBridge("损益", "AccountTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCASHFLOW() {
        return new MultiLangEnumBridge("现金流量", "AccountTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXCHANGERATE() {
        return new MultiLangEnumBridge("汇率类", "AccountTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNFINNANCE() {
        return new MultiLangEnumBridge("非财务类", "AccountTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOTHERS() {
        return new MultiLangEnumBridge("其他", "AccountTypeEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEB_NOTYPE() {
        return new MultiLangEnumBridge("不分类型", "AccountTypeEnum_11", "epm-eb-common");
    }

    /**
     * Reuses the key AccountTypeEnum_3 of getINCOME, so EB_INCOME and INCOME display identical
     * text and differ only in their codes, "15" and "10".
     */
    private static MultiLangEnumBridge getEB_INCOME() {
        return new MultiLangEnumBridge("收入", "AccountTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEB_COST() {
        return new MultiLangEnumBridge("成本", "AccountTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEB_EXPENSES() {
        return new MultiLangEnumBridge("费用", "AccountTypeEnum_5", "epm-eb-common");
    }

    /**
     * Builds a new list on every call, so callers may modify it. It holds eight constants in this
     * order: ASSET, DEBT, RIGHTS, LOSS, CASHFLOW, EXCHANGERATE, UNFINNANCE and OTHERS. LOSS is the
     * only entry with code "10", and INCOME, COST, EXPENSES and the EB_ constants are left out.
     */
    public static List<AccountTypeEnum> getAccountTypeEnums() {
        List<AccountTypeEnum> accountTypeEnum = new ArrayList<>();
        accountTypeEnum.add(ASSET);
        accountTypeEnum.add(DEBT);
        accountTypeEnum.add(RIGHTS);
        accountTypeEnum.add(LOSS);
        accountTypeEnum.add(CASHFLOW);
        accountTypeEnum.add(EXCHANGERATE);
        accountTypeEnum.add(UNFINNANCE);
        accountTypeEnum.add(OTHERS);
        return accountTypeEnum;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches, or
     * null when none does. For "10" this is INCOME, never COST, EXPENSES or LOSS, because INCOME
     * is declared first.
     */
    public static AccountTypeEnum getEnum(String index){
        AccountTypeEnum[] values = AccountTypeEnum.values();
        for (AccountTypeEnum accountTypeEnum : values){
            if (StringUtils.equals(accountTypeEnum.getIndex(), index)){
                return accountTypeEnum;
            }
        }
        return null;
    }
}
