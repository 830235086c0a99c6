/*
 * Lists budget task states. Each has a localized label, a stored number code, a display color and
 * a flag for whether the state is shown. Three static lookups scan the constants by number code to
 * return the label, the color or the constant itself. Each lookup has its own fallback when no
 * code matches.
 */
package kd.epm.eb.common.enums;

/**
 * Number codes are strings and not contiguous (0, 1, 3, 5, 6, 7, 9, 11, 12), so codes such as "2"
 * or "4" match no state.
 */
public enum BgTaskStateEnum {
    // 未编制
    UNPREPARED(getUNPREPARED(), "0", "#FF991C", true),
    // 未提交
    UNSTARTED(getUNSTARTED(), "1","blue",false),
    // 暂存
    TEMPSAVE(getTEMPSAVE(), "7", "#276FF5", true),
    // 已提交
    UNDERWAY(getUNDERWAY(), "3", "#16B8B1", true),
    // 已审核
    COMPLETED(getCOMPLETED(), "5", "#1BA854", true),
    // 已逾期
    OVERDUE(getOverdue(), "6", "#1BA854", true),
    // 只读
    READONLY(getREADONLY(), "9", " #B2B2B2", true),
    // 已驳回
    INCOMPLETE(getIncomplete(), "11", "#FB2323", true),
    // 未读
    UNREAD(getUNREAD(), "12","#ED812B",false);

    private final MultiLangEnumBridge name;
    private final String number;
    private final String color;
    /**
     * False only for UNSTARTED and UNREAD; every other state is marked true.
     */
    private final boolean isShow;

    BgTaskStateEnum(MultiLangEnumBridge name, String number, String color, boolean isShow) {
        this.name = name;
        this.number = number;
        this.color = color;
        this.isShow = isShow;
    }

    private static MultiLangEnumBridge getUNPREPARED() {
        return new MultiLangEnumBridge("未编制", "BgTaskStateEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNSTARTED() {
        return new MultiLangEnumBridge("未提交","BgTaskStateEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getUNDERWAY() {
        return new MultiLangEnumBridge("已提交", "BgTaskStateEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOMPLETED() {
        return new MultiLangEnumBridge("已审核", "BgTaskStateEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTEMPSAVE() {
        return new MultiLangEnumBridge("编制中", "BgTaskStateEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getREADONLY() {
        return new MultiLangEnumBridge("只读", "BgTaskStateEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOverdue() {
        return new MultiLangEnumBridge("已逾期","BgTaskStateEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getIncomplete() {
        return new MultiLangEnumBridge("已驳回", "BgTaskStateEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNREAD() {
        return new MultiLangEnumBridge("未读", "BgTaskStateEnum_10", "epm-eb-common");
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getColor() {
        return color;
    }

    public boolean isShow() {
        return isShow;
    }


    /**
     * Returns null for an unknown or null code, since equals on each constant's number never
     * matches null.
     */
    public static String getNameByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum.getName();
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups this one never returns null: an unmatched code falls back to
     * "blue", the same color UNSTARTED carries.
     */
    public static String getColorByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum.getColor();
            }
        }
        return "blue";
    }

    /**
     * Exact, case-sensitive match on the code; e.g. "11" gives INCOMPLETE and "13" gives null.
     */
    public static BgTaskStateEnum getEnumByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum;
            }
        }
        return null;
    }

}
