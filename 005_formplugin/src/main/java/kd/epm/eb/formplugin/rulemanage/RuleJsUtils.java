package kd.epm.eb.formplugin.rulemanage;

import java.util.Collection;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleJsUtils {

    public static void invokeCustom(Object customControl, String value, Object value2, Object value3) {
        // GAP: body to write
    }

    public static void invokeCustom(Object ruleBatchCustomControl, String value, Object value2) {
        // GAP: body to write
    }

    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(Object modelCacheHelper, IRuleFunction ruleFunction) {
        // GAP: body to write
        return null;
    }

    public static Long getViewId(Long modelIdLong, Long businessModelIdLong, String dimensionNumberString) {
        // GAP: body to write
        return null;
    }

    public static FormulaPojo getEqualsFormulaPojo() {
        // GAP: body to write
        return null;
    }

    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCacheHelper, FormulaPojo formulaPojo) {
        // GAP: body to write
        return null;
    }

    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long value, Long value2, String value3) {
        // GAP: body to write
        return null;
    }

    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
        // GAP: body to write
        return null;
    }

    public static Collection<? extends FormulaPojo> getTextFormulaPojoList(String key) {
        // GAP: body to write
        return null;
    }

    public static void checkScopeOfMember(ModelPojo modelPojo) {
        // GAP: body to write
    }

    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
        // GAP: body to write
        return null;
    }
}
