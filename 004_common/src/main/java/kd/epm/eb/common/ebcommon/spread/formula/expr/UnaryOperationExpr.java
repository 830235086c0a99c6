/*
 * Unary operator node for plus, minus and percent: signs are written before the operand and %
 * after it. The three renderings match BinaryOperationExpr: formatted output with hooks, a
 * value-substituting variant and an encoding variant, the last two without hooks.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICodeSupplier;
import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.IValueSupplier;

public class UnaryOperationExpr extends OperationExpr {
	private Expression operand;

	public UnaryOperationExpr(int type) {
		// Only codes 1 to 3 are accepted; binary codes such as ADD_OP throw here, so getOperation
		// later always finds a symbol.
		switch (type) {
		case 1:
		case 2:
		case 3:
			setOperationType(type);
			break;
		default:
			throw new RuntimeException("Unsupported unary operation type :" + type);
		}
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		if (getOperationType() == 1) {
			buffer.append('+');
		} else if (getOperationType() == 2) {
			buffer.append('-');
		}
		// Any operation operand is bracketed, unary or binary, giving -(a+b), (a*b)% and -(-a).
		if ((this.operand instanceof OperationExpr)) {
			buffer.append('(');
		}
		this.operand.output(buffer, c);
		if ((this.operand instanceof OperationExpr)) {
			buffer.append(')');
		}
		if (getOperationType() == 3) {
			buffer.append('%');
		}
		if (c != null)
			c.afterOutput(this, buffer);
	}

	/**
	 * Passes the value supplier down, so the operand, not this node, can be replaced by a value.
	 */
	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String,?> s) {
		if (getOperationType() == 1) {
			buffer.append('+');
		} else if (getOperationType() == 2) {
			buffer.append('-');
		}
		if ((this.operand instanceof OperationExpr)) {
			buffer.append('(');
		}
		this.operand.outputCalcuteExpr(buffer, s);
		if ((this.operand instanceof OperationExpr)) {
			buffer.append(')');
		}
		if (getOperationType() == 3) {
			buffer.append('%');
		}
	}

	public void outputEncodeExpr(StringBuffer buffer, ICodeSupplier s) {
		if (getOperationType() == 1) {
			buffer.append('+');
		} else if (getOperationType() == 2) {
			buffer.append('-');
		}
		if ((this.operand instanceof OperationExpr)) {
			buffer.append('(');
		}
		this.operand.outputEncodeExpr(buffer, s);
		if ((this.operand instanceof OperationExpr)) {
			buffer.append(')');
		}
		if (getOperationType() == 3)
			buffer.append('%');
	}

	public Expression getOperand() {
		return operand;
	}

	public void setOperand(Expression operand) {
		this.operand = operand;
	}
}
