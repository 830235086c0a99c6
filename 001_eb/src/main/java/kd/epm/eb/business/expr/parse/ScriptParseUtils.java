package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.face.IExpress;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses a script of one or more formulas separated by ';'.
 */
public class ScriptParseUtils {

    /**
     * One expression per non-blank statement, in script order; a blank script gives an empty list.
     */
    public List<IExpress> prase(String formualStr) {
        List<IExpress> exprList = new ArrayList<>(4);
        if (StringUtils.isBlank(formualStr)) {
            return exprList;
        }
        for (String statement : Parse2RPN.splitTopLevel(formualStr, ';')) {
            if (StringUtils.isBlank(statement)) {
                continue;
            }
            Parse2RPN parse = new Parse2RPN();
            parse.parse(statement);
            exprList.add(parse.getExpr());
        }
        return exprList;
    }
}
