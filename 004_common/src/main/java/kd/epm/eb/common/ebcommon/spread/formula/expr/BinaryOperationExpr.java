/*
 * Renders one binary operator node of a formula tree as text in three modes: display output with
 * an optional formatter, a calculation expression driven by a value supplier, and an encoded
 * expression driven by a code supplier. Each mode writes the left operand, the operator string
 * from getOperation, then the right operand into one shared StringBuffer, recursing into the child
 * expressions. Parentheses come from two checks: packOperationExprWalk wraps operation children
 * under a multiplicative or power operator, and a right-hand binary child is also wrapped when its
 * operation type is not greater than this node's. Both operands must be set before any output
 * call.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import java.util.function.Consumer;

import kd.epm.eb.common.ebcommon.spread.formula.ICodeSupplier;
import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.IValueSupplier;

public class BinaryOperationExpr extends OperationExpr {
	private Expression left;
	private Expression right;

	/**
	 * Only the operation type is fixed here; operands arrive later through setLeft and setRight.
	 */
	public BinaryOperationExpr(int type) {
		setOperationType(type);
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			// beforeOutput and afterOutput enclose everything this node writes, so the formatter
			// sees the node's whole span, children included.
			c.beforeOutput(this, buffer);
		}

		if ((this.left instanceof OperationExpr)) {
			packOperationExprWalk(buffer, (OperationExpr) this.left, expr -> {expr.output(buffer, c);});
		} else {
			this.left.output(buffer, c);
		}

		String op = getOperation();

		if (c != null) {
			// The formatter may replace the operator text; without one the raw operator is
			// written.
			buffer.append(c.formatOP(op));
		} else {
			buffer.append(op);
		}

		if ((this.right instanceof OperationExpr)) {
			boolean needBracelet = false;
			if ((this.right instanceof BinaryOperationExpr)) {
				// A right binary child of equal or lower type is wrapped, so same-type chains
				// print as x op (y op z) and keep the tree's grouping.
				needBracelet = ((BinaryOperationExpr) this.right).getOperationType() <= getOperationType();
			}
			if (needBracelet) {
				buffer.append('(');
			}
			packOperationExprWalk(buffer, (OperationExpr) this.right, expr -> {expr.output(buffer, c);});
			if (needBracelet) {
				buffer.append(')');
			}
		} else {
			this.right.output(buffer, c);
		}
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}

	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String, ?> s) {
		if ((this.left instanceof OperationExpr)) {
			boolean needBracelet = false;
			if ((this.right instanceof BinaryOperationExpr)) {
				needBracelet = ((BinaryOperationExpr) this.right).getOperationType() <= getOperationType();
			}
			if (needBracelet) {
				buffer.append('(');
			}
			packOperationExprWalk(buffer, (OperationExpr) this.left, expr -> {expr.outputCalcuteExpr(buffer, s);});
			if (needBracelet) {
				buffer.append(')');
			}
		} else {
			this.left.outputCalcuteExpr(buffer, s);
		}
		String op = getOperation();
		// No formatter hook in this mode, so the operator is appended exactly as getOperation
		// returns it.
		buffer.append(op);
		if ((this.right instanceof OperationExpr)) {
			boolean needBracelet = false;
			if ((this.right instanceof BinaryOperationExpr)) {
				needBracelet = ((BinaryOperationExpr) this.right).getOperationType() <= getOperationType();
			}
			if (needBracelet) {
				buffer.append('(');
			}
			packOperationExprWalk(buffer, (OperationExpr) this.right, expr -> {expr.outputCalcuteExpr(buffer, s);});
			if (needBracelet) {
				buffer.append(')');
			}
		} else {
			this.right.outputCalcuteExpr(buffer, s);
		}
	}

	public void outputEncodeExpr(StringBuffer buffer, ICodeSupplier s) {
		if ((this.left instanceof OperationExpr)) {
			packOperationExprWalk(buffer, (OperationExpr) this.left, expr -> {expr.outputEncodeExpr(buffer, s);});
		} else {
			this.left.outputEncodeExpr(buffer, s);
		}
		String op = getOperation();
		buffer.append(op);
		if ((this.right instanceof OperationExpr)) {
			boolean needBracelet = false;
			if ((this.right instanceof BinaryOperationExpr)) {
				needBracelet = ((BinaryOperationExpr) this.right).getOperationType() <= getOperationType();
			}
			if (needBracelet) {
				buffer.append('(');
			}
			packOperationExprWalk(buffer, (OperationExpr) this.right, expr -> {expr.outputEncodeExpr(buffer, s);});
			if (needBracelet) {
				buffer.append(')');
			}
		} else {
			this.right.outputEncodeExpr(buffer, s);
		}
	}

	/**
	 * The callback carries the mode-specific output call, letting all three modes share one
	 * bracketing rule.
	 */
	private void packOperationExprWalk(StringBuffer buffer, OperationExpr boexpr, Consumer<OperationExpr> c) {
		// Only "*" (5), "/" (6) and "^" force brackets around a child whose operator is neither "*" nor
		// "/". For example, a "+" child under "*" prints as "(a+b)*c".
		boolean isLowPriority = (isLowPriorityOprt(boexpr))
				&& ((getOperationType() == 5) || (getOperationType() == 6) || "^".equals(getOperation()));

		if (isLowPriority) {
			buffer.append('(');
		}
		c.accept(boexpr);
		if (isLowPriority) {
			buffer.append(')');
		}
	}

	private boolean isLowPriorityOprt(OperationExpr oprt) {
		// Any operator other than "*" or "/" counts as low priority here, including "^" itself.
		return (!oprt.getOperation().equals("/")) && (!oprt.getOperation().equals("*"));
	}

	public Expression getLeft() {
		return left;
	}

	public void setLeft(Expression left) {
		this.left = left;
	}

	public Expression getRight() {
		return right;
	}

	public void setRight(Expression right) {
		this.right = right;
	}
}
