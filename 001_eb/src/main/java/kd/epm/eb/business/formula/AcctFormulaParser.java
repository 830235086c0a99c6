package kd.epm.eb.business.formula;

import java.util.List;

public class AcctFormulaParser {

    public static Object parser(String type, List formulaParams) {
        // GAP: body to write
        return null;
    }
}
