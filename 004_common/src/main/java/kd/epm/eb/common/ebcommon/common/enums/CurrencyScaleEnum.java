/*
 * Lists amount units and decimal scales, each with a code, a display name and a string exponent
 * value; value(String) finds the constant for a given value. The constants from ten-thousand down
 * to one use localized bridges. The decimal scales wrap their literal decimal string as the name
 * through the second constructor.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 金额单位
 */
public enum CurrencyScaleEnum {
    /**
     * 万元
     */
    TENTHOUSAND("TENTHOUSAND", getTENTHOUSAND(), "-4"),
    /**
     * 千元
     */
    THOUSAND("THOUSAND", getTHOUSAND(), "-3"),
    /**
     * 百元
     */
    HUNDRED("HUNDRED", getHUNDRED(), "-2"),
    /**
     * 十元
     */
    TEN("TEN", getTEN(), "-1"),
    /**
     * 元
     */
    ONE("ONE", getONE(), "0"),

    /**
     * From here each name is the decimal unit written out, and the value is its count of decimal
     * places, so value "3" pairs with "0.001". Across all constants, value n stands for a unit of
     * 10 to the power of minus n, so "-4" is the ten-thousand unit.
     */
    ONESCALE("ONESCALE", "0.1", "1"),

    TWOSCALE("TWOSCALE", "0.01", "2"),

    THIRDSCALE("THIRDSCALE", "0.001", "3"),
    FOURSCALE("FOURSCALE", "0.0001", "4"),
    FIVESCALE("FIVESCALE", "0.00001", "5"),
    SIXSCALE("SIXSCALE", "0.000001", "6"),
    SEVENSCALE("SEVENSCALE", "0.0000001", "7"),
    EIGHTSCALE("EIGHTSCALE", "0.00000001", "8"),
    NINESCALE("NINESCALE", "0.000000001", "9"),
    TENSCALE("TENSCALE", "0.0000000001", "10"),

    ELEVENSCALE("ELEVENSCALE", "0.00000000001", "11"),


    TWELVESCALE("TWELVESCALE", "0.000000000001", "12"),

    THIRTYSCALE("THIRTYSCALE", "0.0000000000001", "13"),

    FOURTYSCALE("FOURTYSCALE", "0.00000000000001", "14"),

    FIFTYSCALE("FIFTYSCALE", "0.000000000000001", "15"),;

    public final String number;
    public final MultiLangEnumBridge name;
    public final String value;

    CurrencyScaleEnum(String number, MultiLangEnumBridge name, String value) {
        this.number = number;
        this.name=name;
        this.value = value;
    }

    /**
     * Used by the decimal scales: it wraps the literal name in a bridge, so getName can be called
     * the same way for every constant.
     */
    CurrencyScaleEnum(String number, String name, String value) {
        this.number = number;
        this.name = new MultiLangEnumBridge(name,"","");
        this.value = value;
    }


    private static MultiLangEnumBridge getTENTHOUSAND() {
        return new MultiLangEnumBridge("万","CurrencyScaleEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getTHOUSAND() {
        return new MultiLangEnumBridge("千","CurrencyScaleEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getHUNDRED() {
        return new MultiLangEnumBridge("百","CurrencyScaleEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getTEN() {
        return new MultiLangEnumBridge("十","CurrencyScaleEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getONE() {
        return new MultiLangEnumBridge("个","CurrencyScaleEnum_4","epm-eb-common");
    }

    /**
     * Matches by exact string equality on value, so "3" finds THIRDSCALE but "03" or " 3" does
     * not. A null argument matches nothing, and any unmatched input throws a RuntimeException that
     * quotes the value.
     */
    public static CurrencyScaleEnum value(String value) {
        for (CurrencyScaleEnum cs : values()) {
            if (cs.value.equals(value)) {
                return cs;
            }
        }
        throw new RuntimeException(String.format("not fount dataType %s", value));
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
