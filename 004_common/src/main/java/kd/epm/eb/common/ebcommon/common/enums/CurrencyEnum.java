/*
 * Associates five currency-related codes with localized labels, exposed through getNumber and
 * getName.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum CurrencyEnum {

    /**
     * Codes are case-sensitive strings and differ from the constant names for CURRENCY
     * ("Currency") and CURRENCYNONE ("CurrencyNone"), so name() and getNumber() cannot stand in
     * for each other.
     */
    CURRENCY(getCURRENCY(),"Currency"),
    CURRENCYNONE(getCURRENCYNONE(),"CurrencyNone"),
    EC(getEC(),"EC"),
    PC(getPC(),"PC"),
    CNY(getCNY(),"CNY");


    /**
     * Both fields are public and final; getName resolves the bridge to text through loadKDString
     * on each call.
     */
    public final MultiLangEnumBridge name;
    public final String number;

    CurrencyEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    private static MultiLangEnumBridge getCURRENCY() {
        return new MultiLangEnumBridge("币别","CurrencyEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getCURRENCYNONE() {
        return new MultiLangEnumBridge("不区分币别","CurrencyEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getEC() {
        return new MultiLangEnumBridge("默认币","CurrencyEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getPC() {
        return new MultiLangEnumBridge("折算币","CurrencyEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getCNY() {
        return new MultiLangEnumBridge("人民币","CurrencyEnum_4","epm-eb-common");
    }
}
