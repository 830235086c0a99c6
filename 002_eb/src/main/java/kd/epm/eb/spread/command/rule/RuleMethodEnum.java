/*
 * Maps each conditional-format rule method name to a numeric index in steps of ten, and resolves a
 * name from an index.
 */
package kd.epm.eb.spread.command.rule;

public enum RuleMethodEnum {

    addCellValueRule(10,"addCellValueRule"),
    addAverageRule(20,"addAverageRule"),
    addTop10Rule(30,"addTop10Rule"),
    addUniqueRule(40,"addUniqueRule"),
    addDuplicateRule(50,"addDuplicateRule"),
    addFormulaRule(60,"addFormulaRule"),
    ;

    /**
     * These initial values are always overwritten by the constructor.
     */
    private int index = 0;
    private String value = null;

    RuleMethodEnum(int index, String value){
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    /**
     * Searches linearly for a matching index. For example, 30 gives "addTop10Rule", while an
     * unmatched index such as 35 gives null.
     */
    public static String getValue(int index) {
        for (RuleMethodEnum value : values()) {
            if(value.getIndex()==index)
            return value.getValue();
        }
        return null;
    }

}
