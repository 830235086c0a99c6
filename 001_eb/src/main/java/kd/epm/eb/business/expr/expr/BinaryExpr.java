/*
 * A binary operator node in an expression tree holds a left operand, a right operand and an
 * operator. It renders itself as plain text, OLAP text, a display string or a list of UI panels,
 * adding parentheses from operator priority comparisons. Evaluation needs init to run first. init
 * builds the argument array, initializes both operands, composes the cache key and fetches a
 * calculator from the evaluator, which doCalc then applies to the arguments.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.AbstractOper;
import kd.epm.eb.business.expr.oper.AndOper;
import kd.epm.eb.business.expr.oper.OperationType;
import kd.epm.eb.business.expr.oper.OrOper;
import kd.epm.eb.business.expr.utils.ExprUtils;

import org.apache.commons.lang3.StringUtils;

public class BinaryExpr extends OperationExpr {

	private IExpress left = null;
	private IExpress right = null;

	private FunCalc funCalc;
	/**
	 * Built in init from left and right only while still null, so operands replaced through the
	 * setters after the first init are not picked up by evaluation.
	 */
	IExpress[] args;
	private String cacheKey;
	private String showString;

	public IExpress getLeft() {
		return left;
	}

	public void setLeft(IExpress left) {
		this.left = left;
	}

	public IExpress getRight() {
		return right;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}

	/**
	 * Both operands stay null until the setters are called; toString, init and the renderers
	 * dereference them without a check.
	 */
	public BinaryExpr(AbstractOper operType) {
		super(operType);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			// The left operand is bracketed only when comparePRI is strictly positive, while the
			// right is bracketed when it is zero or positive. So nesting at equal priority gets
			// parentheses only on the right side.
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0) {
				builder.append("(" + left.toString() + ")");
			} else {
				builder.append(left.toString());
			}

		} else {
			builder.append(left.toString());
		}

		builder.append(getOperType().getOper());

		// For the operator with SID 20 the right operand is never bracketed, whatever its
		// priority; toOlap, toPanel and getShowString apply the same exception.
		if (getOperType().getSID() == 20) {
			builder.append(right.toString());

		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				builder.append("(" + right.toString() + ")");
			} else {
				builder.append(right.toString());
			}
		} else {
			builder.append(right.toString());
		}
		return builder.toString();
	}

	@Override
	public String toOlap() {		
		// Unlike toString, OLAP rendering rejects a node with a missing operand by throwing a
		// KDBizException with an empty message.
		if(left == null || right == null) throw new KDBizException("");
		
		StringBuilder builder = new StringBuilder();
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0) {
				builder.append("(").append(left.toOlap()).append(")");
			} else {
				builder.append(left.toOlap());
			}

		} else {
			builder.append(left.toOlap());
		}

		builder.append(getOperType().getOper());

		if (getOperType().getSID() == 20) {
			builder.append(right.toOlap());

		} else if (right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				builder.append("(").append(right.toOlap()).append(")");
			} else {
				builder.append(right.toOlap());
			}
		} else {
			builder.append(right.toOlap());
		}
		return builder.toString();
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		// funCalc and args are set only by init, so calling this before init fails on a null
		// calculator.
		return funCalc.calc(evaluator, args);
	}

	@Override
	public Type getReturnType() {
		return super.getReturnType();
	}

	@Override
	public void init(Evaluator evaluator) {
		if (args == null) {
			args = new IExpress[] { left, right };
		}
		for (IExpress arg : args) {
			arg.init(evaluator);
		}

		// The key joins the bracketed operand keys with the operator text, so each grouping of a
		// nested tree gets its own key.
		this.cacheKey = "(" + left.getCacheKey() + ")" + getOperType().getOper() + "(" + right.getCacheKey() + ")";
		// Runs after the loop above, so the calculator is looked up only once both operands have
		// been initialized.
		this.funCalc = evaluator.getFunCalc(getOperType().getOper(), args);
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		boolean leftAddParenthesis = false;
		boolean rightAddParenthesis = false;
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			leftAddParenthesis = OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0;
		}
		if (getOperType().getSID() != 20 && right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) right;
			rightAddParenthesis = OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0;
		}
		// And and Or are rendered in function form, such as the operator, "(", left, ",", right,
		// ")". No priority brackets are added here because the argument list already separates the
		// operands.
		if (getOperType() instanceof AndOper || getOperType() instanceof OrOper) {
			ExprUtils.appendStringPanel(env, panels, getOperType().getOper());
			ExprUtils.appendStringPanel(env, panels, "(");
			ExprUtils.appendPartPanel(env, panels, false, left);
			ExprUtils.appendStringPanel(env, panels, ",");
			ExprUtils.appendPartPanel(env, panels, false, right);
			ExprUtils.appendStringPanel(env, panels, ")");
		} else {
			ExprUtils.appendPartPanel(env, panels, leftAddParenthesis, left);
			ExprUtils.appendStringPanel(env, panels, getOperType().getOper());
			ExprUtils.appendPartPanel(env, panels, rightAddParenthesis, right);
		}

		return panels;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public String getShowString(Evaluator evaluator) {
		// The first non-empty result is cached and returned for every later call, even when a
		// different evaluator is passed. An empty result is rebuilt on each call.
		if (StringUtils.isEmpty(showString)) {
			StringBuilder builder = new StringBuilder();
			if (left instanceof BinaryExpr && OperationType.comparePRI(getOperType().getSID(), ((BinaryExpr) left).getOperType().getSID()) > 0) {
				builder.append("(").append(left.getShowString(evaluator)).append(")");
			} else {
				builder.append(left.getShowString(evaluator));
			}

			builder.append(getOperType().getOper());

			if (getOperType().getSID() == 20) {
				builder.append(right.getShowString(evaluator));
			} else if (right instanceof BinaryExpr && OperationType.comparePRI(getOperType().getSID(), ((BinaryExpr) right).getOperType().getSID()) >= 0) {

				builder.append("(").append(right.getShowString(evaluator)).append(")");
			} else {
				builder.append(right.getShowString(evaluator));
			}
			showString = builder.toString();
		}

		return showString;
	}

}
