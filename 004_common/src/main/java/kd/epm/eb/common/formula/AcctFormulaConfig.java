package kd.epm.eb.common.formula;

public class AcctFormulaConfig {

    public void setType(String type) {
        // GAP: body to write
    }

    public boolean getType() {
        // GAP: body to write
        return false;
    }
}
