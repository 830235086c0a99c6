/*
 * Recognises IF(condition,then,else) text and splits it into an IfExpr. check only tests the
 * trimmed text against a case-insensitive IF(...) pattern. parse drops the first three characters
 * and the last one, then walks the rest while tracking parenthesis depth, and cuts at each comma
 * found at depth zero. Each piece is parsed by Parse2RPN and assigned in turn as the condition,
 * left and right branches.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ConditionProxy {
    private static final String CONDITION_TAG = "^(?i)IF\\(.*?\\)$";

    public static boolean check(String conditionStr) {
        if (StringUtils.isEmpty(conditionStr)) {
            return false;
        }

        return conditionStr.trim().matches(CONDITION_TAG);
    }

    // IF(表达式,表达式,表达式)
    public static IfExpr parse(String formulaStr) {

        // Expects the text to begin exactly with the three characters 'IF(' and end with ')',
        // because these are cut by position without trimming.
        formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
        IfExpr conexpr = new IfExpr();
        // 循环，以游走方式，获取条件，满足条件，不满足条件
        int count = formulaStr.length();
        // Depth of open parentheses, so commas inside nested calls stay part of the current piece.
        int bracket = 0;
        int brace = 0;
        StringBuilder conditionStr = new StringBuilder();
        StringBuilder choose1 = new StringBuilder();
        StringBuilder choose2 = new StringBuilder();

        int tag = 0;
        for (int index = 0; index < count; index++) {
            char ch = formulaStr.charAt(index);
            if (ch == '(') {
                bracket++;
            }
            if (ch == ')') {
                bracket--;
            }

            if (bracket < 0) {
                throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
            }

            // A comma at depth 0 ends the current piece. An empty piece is not parsed but still
            // advances tag, so 'IF(,a,b)' leaves the condition unset.
            if (bracket == 0 && ch == ',') {

                if (conditionStr.length() > 0) {
                    Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
                    parse2RPN.parse();
                    IExpress expr = parse2RPN.getExpr();

                    if (tag == 0) {
                        conexpr.setCondition(expr);
                    } else if (tag == 1) {
                        conexpr.setLeft(expr);
                    } else {
                        throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
                    }
                }

                tag++;
                conditionStr.setLength(0);
                continue;
            } else {
                conditionStr.append(ch);
            }

        }
        // Exactly two top-level commas are required. Example: 'IF(a>1,b,c)' ends with tag 2 and
        // 'c' still buffered as the else branch.
        if (tag != 2) {
            throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
        }
        // An empty else part leaves right unset instead of failing.
        if (conditionStr.length() > 0) {
            Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            conexpr.setRight(expr);
        }

        return conexpr;
    }

}
