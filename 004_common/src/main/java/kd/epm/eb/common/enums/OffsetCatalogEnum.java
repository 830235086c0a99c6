/*
 * Defines the offset catalogs, each with a string code, an int value (10 or 20) and a localized
 * name. The two getEnum overloads resolve a catalog from either key and treat null and unknown
 * input differently.
 */
package kd.epm.eb.common.enums;

public enum OffsetCatalogEnum {
    INTEROFFSET("interoffset", 10, getINTEROFFSET()),//往来抵销
    TRADEOFFSET("tradeoffset", 20, getTRADEOFFSET());//交易抵销

    private String number;
    private int value;
    private MultiLangEnumBridge bridge;

    private static MultiLangEnumBridge getTRADEOFFSET() {
        return new MultiLangEnumBridge("交易抵销","OffsetCatalogEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getINTEROFFSET() {
        return new MultiLangEnumBridge("往来抵销","OffsetCatalogEnum_2","epm-eb-common");
    }

    OffsetCatalogEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Null returns null, while a non-null value that matches nothing throws. The Integer is
     * unboxed for the == comparison, so getEnum(20) gives TRADEOFFSET and getEnum(15) throws a
     * RuntimeException naming the class and the value.
     */
    public static OffsetCatalogEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        for (OffsetCatalogEnum e : OffsetCatalogEnum.values()) {
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(OffsetCatalogEnum.class.getName() + "error value:" + type);
    }

    /**
     * The match is case-sensitive with equals, so "interoffset" gives INTEROFFSET and
     * "InterOffset" throws. A null argument returns null before the loop runs.
     */
    public static OffsetCatalogEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (OffsetCatalogEnum e : OffsetCatalogEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(OffsetCatalogEnum.class.getName() + "error value:" + number);
    }
}
