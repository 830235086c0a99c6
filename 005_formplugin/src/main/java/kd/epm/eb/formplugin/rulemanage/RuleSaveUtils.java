package kd.epm.eb.formplugin.rulemanage;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

public class RuleSaveUtils {

    public static Set<String> checkFormulaFormat(int i, RuleManageRowPojo ruleManageRowPojo, Long modelIdLong, String dimensionNumberString, Long datasetIdLong, String canParseFormula, Map formulaPojoMap, Map functionMap) {
        // GAP: body to write
        return null;
    }
}
