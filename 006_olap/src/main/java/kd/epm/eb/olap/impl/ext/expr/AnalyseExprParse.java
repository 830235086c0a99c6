/*
 * Turns the expression of a report row into an analysis formula object and gives it the context
 * its calc needs. The expression must match as one function call: the function name picks the
 * formula class, and the text inside the outer brackets is scanned for column references. Whatever
 * the outcome, the returned object gets the parameters, row map, common members and model cache,
 * so callers never get null.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;

/**
 * Recognises the analysis formulas of a custom column: YearOnYear(A1) (also YOY) and
 * MonthOnMonth(A1) (also MOM), the parameters being column indexes. Any other formula gives an
 * {@link EmptyExpr}.
 */
public class AnalyseExprParse {

    /**
     * Group 1 is a name made only of letters, and group 2 is everything up to the last closing
     * bracket, so "YOY(A1)" gives "YOY" and "A1". A name with digits, or any text after the
     * bracket, does not match.
     */
    private static final Pattern FUNCTION = Pattern.compile("^\\s*([A-Za-z]+)\\s*\\((.*)\\)\\s*$");

    /**
     * This is case-sensitive: "A12, A3" yields A12 and then A3, while "a1" yields nothing.
     */
    private static final Pattern PARAM = Pattern.compile("A[0-9]+");

    public static IAnalyseExpr parse(IDataRow dataRow, IModelCacheHelper modelCacheHelper,
                                     Map<String, IDataRow> dataRowMap, Map<String, String> commMemberMap) {
        IAnalyseExpr expr = null;
        String expression = dataRow == null ? null : dataRow.getExpression();
        List<String> params = new ArrayList<>(2);
        if (expression != null) {
            Matcher matcher = FUNCTION.matcher(expression);
            if (matcher.matches()) {
                String name = matcher.group(1);
                if ("YearOnYear".equalsIgnoreCase(name) || "YOY".equalsIgnoreCase(name)) {
                    expr = new YearOnYear();
                } else if ("MonthOnMonth".equalsIgnoreCase(name) || "MOM".equalsIgnoreCase(name)) {
                    expr = new MonthOnMonth();
                }
                // Parameters are collected even when the name is unknown, so the EmptyExpr
                // fallback still carries them.
                Matcher paramMatcher = PARAM.matcher(matcher.group(2));
                while (paramMatcher.find()) {
                    params.add(paramMatcher.group());
                }
            }
        }
        if (expr == null) {
            expr = new EmptyExpr();
        }
        expr.setParams(params);
        expr.setDataRowMap(dataRowMap);
        expr.setCommMemberMap(commMemberMap);
        expr.setModelCacheHelper(modelCacheHelper);
        return expr;
    }
}
