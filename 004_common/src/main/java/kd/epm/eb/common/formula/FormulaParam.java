/*
 * Holds an organization number, a period number and a type string, set only through the
 * constructor and read through getters.
 */
package kd.epm.eb.common.formula;

public class FormulaParam {
    private String orgNum;
    private String periodNum;
    private String type;

    public FormulaParam(String orgNum, String periodNum, String type) {
        this.orgNum = orgNum;
        this.periodNum = periodNum;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }
}
