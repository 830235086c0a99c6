/*
 * Maps reminder choices, indexed "0" to "6", to a lead time in milliseconds; getRemindEnumByIndex
 * turns a stored index back into a constant whose getMillis gives the offset.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RemindEnum {
    BEGIN ("0", null,    0 * 60 * 1000),
    FIVE_MINUTES("1", null, 5L * 60 * 1000),
    FIFTEEN_MINUTES("2", null, 15L * 60 * 1000),
    HALF_HOUR("3", null, 30L * 60 * 1000),
    ONE_HOUR("4", null,  60L * 60 * 1000),
    /**
     * Each offset is minutes times 60,000 ms: TWO_HOUR is 2 × 60 × 60 × 1000 = 7,200,000, ONE_DAY
     * is 86,400,000, and BEGIN is 0.
     */
    TWO_HOUR("5", null, 2 * 60L * 60 * 1000),
    ONE_DAY("6", null, 24 * 60L * 60 * 1000);

    RemindEnum(String index, MultiLangEnumBridge name, long millis) {
        this.index = index;
        this.name = name;
        this.millis = millis;
    }

    private String index;

    private MultiLangEnumBridge name;
    private long millis;

    public String getIndex() {
        return index;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Null gives null, and an index outside "0" to "6" throws RuntimeException.
     */
    public static RemindEnum getRemindEnumByIndex(String index) {
        if (index == null) {
            return null;
        }
        for (RemindEnum e : values()) {
            if (e.getIndex().equals(index)) {
                return e;
            }
        }
        throw new RuntimeException(RemindEnum.class.getName() + "error index:" + index);
    }
}
