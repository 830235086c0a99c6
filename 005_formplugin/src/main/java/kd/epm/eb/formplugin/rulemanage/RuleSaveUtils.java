/*
 * Validates a rule's parse-ready formula on save and returns what its right side depends on. The
 * formula must contain "=" and parse into a binary expression. Any failure becomes one localized
 * format error naming the row. Dependencies are found by plain substring search, in the text after
 * the first "=", for each known formula key and function key.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则保存时的校验
 */
public class RuleSaveUtils {

    private RuleSaveUtils() {
    }

    /**
     * 校验用于解析的公式格式：必须能解析，且是“左侧 = 右侧”的赋值式。
     *
     * @param i                 规则行号（从 0 开始）
     * @param canParseFormula   用于解析的公式
     * @param formulaPojoMap    规则中所有公式项（按 key）
     * @param functionMap       规则中的函数（按函数 key）
     * @return 右侧实际引用的公式项、函数的 key，即该规则计算所依赖的项
     */
    public static Set<String> checkFormulaFormat(int i, RuleManageRowPojo ruleManageRowPojo, Long modelIdLong, String dimensionNumberString,
                                                 Long datasetIdLong, String canParseFormula, Map<String, FormulaPojo> formulaPojoMap,
                                                 Map<String, ?> functionMap) {
        // The row's own order number is preferred; without it the zero-based index i is shown as i
        // + 1.
        int rowNumber = ruleManageRowPojo != null && ruleManageRowPojo.getOrderNumberInteger() != null
                ? ruleManageRowPojo.getOrderNumberInteger() : i + 1;
        if (StringUtils.isBlank(canParseFormula) || !canParseFormula.contains("=")) {
            throw formatError(rowNumber);
        }
        try {
            Parse2RPN parse2RPN = new Parse2RPN(canParseFormula);
            parse2RPN.parse();
            if (!(parse2RPN.getExpr() instanceof BinaryExpr)) {
                throw formatError(rowNumber);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (RuntimeException e) {
            throw formatError(rowNumber);
        }

        Set<String> dependKeys = new HashSet<>(16);
        // Only the text after the first "=" is searched; for "A=B+C" that is "B+C".
        String rightString = canParseFormula.substring(canParseFormula.indexOf('=') + 1);
        String leftKey = null;
        // The first fragment's key is taken as the assigned target and left out of the formula
        // dependencies; function keys are not filtered this way.
        if (ruleManageRowPojo != null && CollectionUtils.isNotEmpty(ruleManageRowPojo.getFormulaPojoList())
                && ruleManageRowPojo.getFormulaPojoList().get(0) != null) {
            leftKey = ruleManageRowPojo.getFormulaPojoList().get(0).getKeyString();
        }
        if (formulaPojoMap != null) {
            for (String key : formulaPojoMap.keySet()) {
                // Example: with right side "K2*K3" and formula keys K2, K3 and K4, the result
                // holds K2 and K3.
                if (StringUtils.isNotBlank(key) && !key.equals(leftKey) && rightString.contains(key)) {
                    dependKeys.add(key);
                }
            }
        }
        if (functionMap != null) {
            for (String key : functionMap.keySet()) {
                if (StringUtils.isNotBlank(key) && rightString.contains(key)) {
                    dependKeys.add(key);
                }
            }
        }
        return dependKeys;
    }

    private static KDBizException formatError(int rowNumber) {
        return new KDBizException(ResManager.loadResFormat("第%1行规则的公式格式有误，请检查。", "RuleSaveUtils_0",
                "epm-eb-formplugin", rowNumber));
    }
}
