/*
 * Function call node that writes name(arg1, arg2, ...) with each argument rendered recursively
 * with the same formatter; an empty parameter list gives name().
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;

public class FunctionExpr extends Expression implements Functional {
	private String funcionName;
	private List<Object> parameters;

	public String getFuncionName() {
		return funcionName;
	}

	public void setFuncionName(String funcionName) {
		this.funcionName = funcionName;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public FunctionExpr(String name) {
		this.funcionName = name;
		this.parameters = new ArrayList<>(3);
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		// When the formatter asks for value output, it writes the whole call itself and the before
		// and after hooks are skipped.
		if ((c != null) && (c.isOutputValueExpress())) {
			c.outputValueOnNestExpress(this, buffer);
			return;
		}

		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(this.funcionName);
		buffer.append('(');
		for (int i = 0; i < this.parameters.size(); i++) {
			if (i > 0) {
				buffer.append(',').append(' ');
			}
			// Parameters are stored as Object but each must be an Expression, or this cast throws
			// ClassCastException.
			Expression e = (Expression) this.parameters.get(i);
			e.output(buffer, c);
		}
		buffer.append(')');
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}
}
