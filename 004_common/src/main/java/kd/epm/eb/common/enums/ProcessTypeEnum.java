/*
 * Lists six process types, each with a code equal to its constant name and an index from 1 to 6,
 * and offers static lookups by either key.
 */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {

    TASK("TASK", 1),
    REPORT("REPORT", 2),
    RULE("RULE", 3),
    EXAMINE("EXAMINE", 4),
    ANALYSIS("ANALYSIS", 5),
    APPLY("APPLY", 6);

    private String number;

    private int index;

    ProcessTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    /**
     * Calls equals on each stored code, so a null or unknown code matches nothing and the method
     * returns null; matching is case-sensitive, so "task" finds nothing.
     */
    public static ProcessTypeEnum getProcessTypeByNumber(String number) {
        for (ProcessTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * An index outside 1..6, such as 0, falls through the loop and returns null.
     */
    public static ProcessTypeEnum getProcessTypeByIndex(int index) {
        for (ProcessTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }
}
