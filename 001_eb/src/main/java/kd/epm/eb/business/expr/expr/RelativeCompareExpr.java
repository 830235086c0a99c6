/*
 * Wraps an argument array for the "relativeCompare" calculator. init initialises every argument,
 * builds the cache key and looks up the calculator, after which doCalc passes the same array to
 * it. The cache key, return type and display string all come from the first argument.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;

public class RelativeCompareExpr extends AbstractExpr {

    private IExpress[] args;

    private FunCalc funCalc;

    private String cacheKey;

    public RelativeCompareExpr(IExpress[] args) {
        this.args = args;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        return funCalc.calc(evaluator, args);
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    public IExpress[] getArgs() {
        return args;
    }

    @Override
    public void init(Evaluator evaluator) {
        for (IExpress arg : args) {
            arg.init(evaluator);
        }
        // Only the first argument shapes the key, so a first argument with key k gives
        // "RelativeCompare(k)".
        this.cacheKey = "RelativeCompare(" + args[0].getCacheKey() + ")";

        this.funCalc = evaluator.getFunCalc("relativeCompare", args);
    }

    @Override
    public Type getReturnType() {
        return args[0].getReturnType();
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return args[0].getShowString(evaluator);
    }

}
