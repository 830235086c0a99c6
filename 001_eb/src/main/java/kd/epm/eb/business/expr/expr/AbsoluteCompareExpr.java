/*
 * Wraps the arguments of an absoluteCompare call as one expression node. init prepares each
 * argument and looks up the matching function calculator from the evaluator, and doCalc then hands
 * all arguments to it.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;

/**专门用于abscompare方法的表达式对象
 */
public class AbsoluteCompareExpr extends AbstractExpr {

	private IExpress[] args;
	private FunCalc funCalc;
	private String cacheKey;
	
	public AbsoluteCompareExpr(IExpress[] args) {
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
	
	public IExpress[] getArgs(){
		return args;
	}

	@Override
	public void init(Evaluator evaluator) {
		for (IExpress arg : args) {
			arg.init(evaluator);
		}
		// init must run before doCalc or getCacheKey, which read the fields it sets; the key,
		// return type and show string all come from the first argument alone, so args must not be
		// empty.
		this.cacheKey = "AbsoluteCompare(" + args[0].getCacheKey() + ")";

		this.funCalc = evaluator.getFunCalc("absoluteCompare", args);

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
