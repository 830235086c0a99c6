package kd.epm.eb.olap.impl.execute.dao;

import java.util.List;
import kd.epm.eb.common.f7.FormulaCondition;

public class RuleManageJsonUtil {

    public static List<FormulaCondition> getConditions2(String scope) {
        // GAP: body to write
        return null;
    }
}
