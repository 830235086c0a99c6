/*
 * Decides whether a spreadsheet formula calls any function listed in FormulaConfig. It parses the
 * formula into an expression tree and walks it with itself as the handler, setting a flag on the
 * first match. Because the flag is never reset, each instance suits only one check.
 */
package kd.epm.eb.budget.formplugin.template.multiview;

import java.util.Locale;

import kd.epm.eb.budget.formplugin.intergration.formula.FormulaConfig;
import kd.epm.eb.common.ebcommon.spread.formula.ExcelFormulaPaserHelper;
import kd.epm.eb.common.ebcommon.spread.formula.IBreakableExpressionHandler;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;
import kd.epm.eb.common.ebcommon.spread.formula.expr.FunctionExpr;

/**
 * Used through TempFormulaUtil.checkFormulaExits, which builds a new instance for every formula.
 */
class PraseModel implements IBreakableExpressionHandler {

    private boolean pass;
    private String formula;

    PraseModel(String formula){
        this.formula=formula;
    }

    /**
     * Any parse or walk exception reports false, so an unparsable formula counts as not matching.
     */
    boolean isPass() {
        try {
            Expression e = ExcelFormulaPaserHelper.parse(formula);
            ExcelFormulaPaserHelper.walk(e, this);
        }catch (Exception ex){
            return false;
        }
        return pass;

    }


    @Override
    public boolean handle(Expression expr) {
        // Once a match is found, every later node returns false right away.
        if (pass) {
            return false;
        }
        if (expr instanceof FunctionExpr) {
            String funmame = ((FunctionExpr) expr).getFuncionName();
            // Names are compared ignoring case against each configured entry's "number" value, so
            // "acc" matches a listed "ACC".
            if (FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> (funmame.toLowerCase(Locale.getDefault()).equals(f.get("number").toLowerCase(Locale.getDefault()))))) {
                pass = true;
                return false;
            }
        }
        return true;
    }
}
