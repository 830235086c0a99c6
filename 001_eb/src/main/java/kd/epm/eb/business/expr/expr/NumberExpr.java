/*
 * Wraps a numeric literal, normally a BigDecimal, and returns it as text, OLAP text, cache key,
 * panel or calculated value.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

public class NumberExpr extends AbstractExpr {
	
	private Number number = null;
	
	public Number getNumber() {
		return number;
	}
	public void setNumber(Number number) {
		this.number = number;
	}

	public NumberExpr(){}
	public NumberExpr(String numeric) {
		number = new BigDecimal(numeric);
	}
	public NumberExpr(BigDecimal numeric) {
		number = numeric;
	}
	@Override
	public String toString() {
		// BigDecimal values are normalised, so 1.500 prints as 1.5 and 100 prints as "100" rather
		// than 1E+2.
		if(number instanceof BigDecimal)
			return ((BigDecimal)number).stripTrailingZeros().toPlainString();
		return String.valueOf(number.toString());
	}

	@Override
	public IExpress clone() {
		NumberExpr expr = new NumberExpr();
		if (number instanceof BigDecimal) {
			// The copy is rebuilt from the normalised text, so it equals the original in value but
			// carries the stripped scale.
			expr.number = new BigDecimal(((BigDecimal) number).stripTrailingZeros().toPlainString());
		}
		return expr;
	}

	@Override
	public String toOlap() {
		if(number instanceof BigDecimal)
			return ((BigDecimal)number).stripTrailingZeros().toPlainString();
		return String.valueOf(number.toString());
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		// A literal always yields a value, so the evaluator is told that not all operands are
		// null.
		evaluator.setAllNull(false);
		if(number instanceof BigDecimal)
			return number;
		// Other Number types are converted through their string form, so the result is always a
		// BigDecimal.
		return new BigDecimal(number.toString());
	}

	@Override
	public Type getReturnType() {
		return Type.Number;
	}

	@Override
	public String getCacheKey() {
		// Equal BigDecimal literals share a key; for example, 2.0 and 2 both give "2".
		return toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprUtils.appendStringPanel(env, panels, this.toString());
		return panels;
	}
}
