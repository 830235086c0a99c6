/*
 * Turns Excel-style formula text into an expression tree and works on that tree. Parsing goes in
 * two stages: Parse2RPN tokenizes the text, then ExcelFormulaParser builds the tree from those
 * tokens. The walk overloads, the reference search and the bracket printer all descend the same
 * way: binary nodes left then right, a unary node's operand, function parameters in order, and the
 * inner area or reference of 3D nodes; any other node is a leaf. toReducedBracketsString writes a
 * tree back to text, adding brackets only where operation types require them.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import java.util.List;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Area3DExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.AreaExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.BinaryOperationExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;
import kd.epm.eb.common.ebcommon.spread.formula.expr.FunctionExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Ref3DExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.ReferenceExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.UnaryOperationExpr;

/**
 * Holds no state and has only static members, so its methods can be called from anywhere without
 * setup.
 */
public class ExcelFormulaPaserHelper {

	public static Expression parse(String line) throws Exception {

		if (line == null) {
			throw new NullPointerException("invalid line: null is not allowed");
		}

		// The trim check keeps an empty or blank line from reaching charAt(0); only a '=' in the
		// very first position is dropped, so " =A1" is passed on unchanged.
		if (line.trim().length() > 0 && line.charAt(0) == '=') {
			line = line.substring(1);
		}

		// The tokens are read only after rpn.parse() has run on the text; the resulting token list
		// is the only input the tree builder gets.
		Parse2RPN rpn = new Parse2RPN(line);
		rpn.parse();
		ExcelFormulaParser formulaParser = new ExcelFormulaParser(rpn.getTokens());
		return formulaParser.parse();
	}

	public static FunctionExpr getOuterLastFunction(String line) throws Exception {

		if (line == null) {
			throw new NullPointerException("invalid line: null is not allowed");
		}

		if (line.trim().length() > 0 && line.charAt(0) == '=') {
			line = line.substring(1);
		}

		Expression ex = parse(line);

		return getOuterLastFunction(ex);

	}

	public static FunctionExpr getOuterLastFunction(Expression ex) throws Exception {
		// For "A1+SUM(B1:B3)" the right branch reaches SUM and that node is returned; for
		// "SUM(A1)+B1" the right branch ends at B1, so the result is null.
		return (FunctionExpr) walkToLast(ex);
	}

	/**
	 * Follows only right children of binary nodes from the root and stops at the first function
	 * node; a unary, reference or constant node on that path ends the search with null.
	 */
	private static Expression walkToLast(Expression ex) {

		if (ex instanceof FunctionExpr) {
			return ex;
		} else if (ex instanceof BinaryOperationExpr) {
			Expression expression = ((BinaryOperationExpr) ex).getRight();
			return walkToLast(expression);
		}
		return null;
	}

	public static void walk(Expression exp, IExpressionHandler handler) {

		// The handler sees each node before its children (pre-order), so a parent is always
		// handled before anything below it.
		handler.handle(exp);
		if (exp instanceof BinaryOperationExpr) {
			walk(((BinaryOperationExpr) exp).getLeft(), handler);
			walk(((BinaryOperationExpr) exp).getRight(), handler);
		} else if (exp instanceof UnaryOperationExpr) {
			walk(((UnaryOperationExpr) exp).getOperand(), handler);
		} else if (exp instanceof FunctionExpr) {
			List<Object> ps = ((FunctionExpr) exp).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				// Every parameter is cast to Expression, so a function node whose list holds
				// anything else fails here with ClassCastException.
				walk((Expression) ps.get(i), handler);
			}
		} else if (exp instanceof Area3DExpr) {
			walk(((Area3DExpr) exp).getArea(), handler);
		} else if (exp instanceof Ref3DExpr) {
			walk(((Ref3DExpr) exp).getRef(), handler);
		}

	}

	public static void walk(Expression exp, IBreakableExpressionHandler handler) {
		// Returning false skips only this node's subtree; because the method returns nothing to
		// its caller, sibling and later nodes are still visited.
		boolean keepGoing = handler.handle(exp);
		if (!keepGoing) {
			return;
		}
		if (exp instanceof BinaryOperationExpr) {
			walk(((BinaryOperationExpr) exp).getLeft(), handler);
			walk(((BinaryOperationExpr) exp).getRight(), handler);
		} else if (exp instanceof UnaryOperationExpr) {
			walk(((UnaryOperationExpr) exp).getOperand(), handler);
		} else if (exp instanceof FunctionExpr) {
			List<Object> ps = ((FunctionExpr) exp).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				walk((Expression) ps.get(i), handler);
			}
		} else if (exp instanceof Area3DExpr) {
			walk(((Area3DExpr) exp).getArea(), handler);
		} else if (exp instanceof Ref3DExpr) {
			walk(((Ref3DExpr) exp).getRef(), handler);
		}

	}

	public static Expression walk(Expression exp, IEditableExpressionHandler handler) {

		// Children are walked and rewritten on the original exp, not on the node the handler
		// returned; the returned node is what replaces exp in its parent.
		Expression expression = handler.handle(exp);
		// Each child is replaced by the result of walking it, so under Area3DExpr and Ref3DExpr
		// the handler must return an AreaExpr or ReferenceExpr, or the cast fails.
		if (exp instanceof BinaryOperationExpr) {
			((BinaryOperationExpr) exp).setLeft(walk(((BinaryOperationExpr) exp).getLeft(), handler));
			((BinaryOperationExpr) exp).setRight(walk(((BinaryOperationExpr) exp).getRight(), handler));
		} else if (exp instanceof UnaryOperationExpr) {
			((UnaryOperationExpr) exp).setOperand(walk(((UnaryOperationExpr) exp).getOperand(), handler));
		} else if (exp instanceof FunctionExpr) {
			List<Object> ps = ((FunctionExpr) exp).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				Expression param = (Expression) ps.get(i);
				// Parameters are replaced in place in the node's own list, so that list must
				// support set.
				ps.set(i, walk(param, handler));
			}
		} else if (exp instanceof Area3DExpr) {
			((Area3DExpr) exp).setArea((AreaExpr) walk(((Area3DExpr) exp).getArea(), handler));
		} else if (exp instanceof Ref3DExpr) {
			((Ref3DExpr) exp).setRef((ReferenceExpr) walk(((Ref3DExpr) exp).getRef(), handler));
		}

		return expression;
	}

	/**
	 * 生成运算符优先级从高到低：括号>负号>乘号，除号>加号，减号>比较
	 */
	public static String toReducedBracketsString(Expression exp) {
		StringBuffer sb = new StringBuffer();
		// The value -1 marks the root as having no parent operation.
		reducedBrackets(sb, exp, -1);
		return sb.toString();
	}

	private static void reducedBrackets(StringBuffer sb, Expression expr, int lastOperationType) {
		if (expr instanceof FunctionExpr) {
			FunctionExpr functionExpr = (FunctionExpr) expr;

			// Each argument is printed with -1 and separated by ", ", because the function's own
			// brackets already group it.
			sb.append(functionExpr.getFuncionName());
			sb.append('(');
			for (int i = 0; i < functionExpr.getParameters().size(); i++) {
				Object obj = functionExpr.getParameters().get(i);

				if (i > 0)
					sb.append(',').append(' ');
				reducedBrackets(sb, (Expression) obj, -1);
			}
			sb.append(')');

		} else if (expr instanceof BinaryOperationExpr) {
			reducedBinaryBrackets(sb, (BinaryOperationExpr) expr, lastOperationType);
		} else if (expr instanceof UnaryOperationExpr) {
			reducedUnaryBrackets(sb, (UnaryOperationExpr) expr, lastOperationType);
		} else {
			// Leaves such as references and constants are written through their own toString.
			sb.append(expr);
		}

	}

	private static void reducedUnaryBrackets(StringBuffer sb, UnaryOperationExpr expr, int lastOperationType) {

		// The operator is written first; brackets are left off only when the operand is a binary
		// node of type 5 or 6 and this unary node is not of type 3. Any other operand, including a
		// single reference, is bracketed.
		sb.append(expr.getOperation());

		if (expr.getOperand() instanceof BinaryOperationExpr) {
			BinaryOperationExpr binaryExpr = (BinaryOperationExpr) expr.getOperand();

			if (binaryExpr.getOperationType() == 5
					|| binaryExpr.getOperationType() == 6) {

				if (expr.getOperationType() == 3) {
					sb.append('(');
					reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
					sb.append(')');
				} else {
					reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
				}
			} else {
				sb.append('(');
				reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
				sb.append(')');
			}
		} else {
			sb.append('(');
			reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
			sb.append(')');
		}

	}

	private static void reducedBinaryBrackets(StringBuffer sb, BinaryOperationExpr expr, int lastOperationType) {
		// 优先级从高到低：括号>负号>乘号，除号>加号，减号>比较
		reducedLeftBrackets(sb, expr.getLeft(), expr.getOperationType());
		// The binary node's own type, not the incoming one, is passed to both sides, because
		// bracket choice depends only on the direct parent.
		sb.append(expr.getOperation());
		reducedRightBrackets(sb, expr.getRight(), expr.getOperationType());
	}

	private static void reducedLeftBrackets(StringBuffer sb, Expression left, int lastOperationType) {
		if (left instanceof BinaryOperationExpr) {
			BinaryOperationExpr expr = (BinaryOperationExpr) left;
			int operationType = expr.getOperationType();
			// A left child of type 7 or 8 under a type 4, 5 or 6 parent is bracketed, so "(A1+B1)*C1"
			// keeps its brackets; so is one of type 5 or 6 under a type 4 parent, as in "(A1*B1)^2".
			if ((lastOperationType == 4
					|| lastOperationType == 5
					|| lastOperationType == 6)
					&& (operationType == 7
							|| operationType == 8)
					|| lastOperationType == 4
							&& (operationType == 5
									|| operationType == 6)) {
				sb.append('(');
				reducedBinaryBrackets(sb, expr, operationType);
				sb.append(')');
			} else {
				reducedBinaryBrackets(sb, expr, operationType);
			}
		} else {
			// A non-binary left side is printed normally, and a unary one still gets its own
			// bracket rule.
			reducedBrackets(sb, left, lastOperationType);
		}
	}

	private static void reducedRightBrackets(StringBuffer sb, Expression right, int lastOperationType) {
		if (right instanceof BinaryOperationExpr) {
			BinaryOperationExpr expr = (BinaryOperationExpr) right;
			int operationType = expr.getOperationType();
			// Under a type 4 or 6 parent every binary right child is bracketed, so "A1/(B1*C1)" keeps
			// its grouping.
			if (6 == lastOperationType || 4 == lastOperationType) {
				sb.append('(');
				reducedBinaryBrackets(sb, expr, operationType);
				sb.append(')');
			} else if ((lastOperationType == 4
					|| lastOperationType == 5
					|| lastOperationType == 8)
					&& (operationType == 7
							|| operationType == 8)) {
				sb.append('(');
				reducedBinaryBrackets(sb, expr, operationType);
				sb.append(')');
			} else {
				// Every other pairing prints the right child without brackets; for example, a type
				// 5 child under a type 5 parent.
				reducedBinaryBrackets(sb, expr, operationType);
			}
		} else {
			reducedBrackets(sb, right, lastOperationType);
		}
	}

	/**
	 * <p>
	 * Description : 判断公式中是否存在单元格或区域引用
	 * </p>
	 */
	public static boolean isHavSpecialExpr(Expression exp) {
		// Checks the node itself before its children and returns as soon as the first
		// ReferenceExpr or AreaExpr is found; a 3D node counts when its inner area or reference
		// does. A null node returns false.
		if (isReferenceExprORareaExpr(exp)) {
			return true;
		}
		if (exp instanceof BinaryOperationExpr) {
			if (isHavSpecialExpr(((BinaryOperationExpr) exp).getLeft())) {
				return true;
			}
			if (isHavSpecialExpr(((BinaryOperationExpr) exp).getRight())) {
				return true;
			}
		} else if (exp instanceof UnaryOperationExpr) {
			if (isHavSpecialExpr(((UnaryOperationExpr) exp).getOperand())) {
				return true;
			}
		} else if (exp instanceof FunctionExpr) {
			List<Object> ps = ((FunctionExpr) exp).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				if (isHavSpecialExpr((Expression) ps.get(i))) {
					return true;
				}
			}
		} else if (exp instanceof Area3DExpr) {
			if (isHavSpecialExpr(((Area3DExpr) exp).getArea())) {
				return true;
			}
		} else if (exp instanceof Ref3DExpr) {
			if (isHavSpecialExpr(((Ref3DExpr) exp).getRef())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isHavCommonRptExpr(Expression exp) {
		if (exp instanceof BinaryOperationExpr) {
			if (isHavCommonRptExpr(((BinaryOperationExpr) exp).getLeft())) {
				return true;
			}
			if (isHavCommonRptExpr(((BinaryOperationExpr) exp).getRight())) {
				return true;
			}
		} else if (exp instanceof UnaryOperationExpr) {
			if (isHavCommonRptExpr(((UnaryOperationExpr) exp).getOperand())) {
				return true;
			}
		} else if (exp instanceof FunctionExpr) {
			List<Object> ps = ((FunctionExpr) exp).getParameters();
			for (int i = 0; i < ps.size(); i++) {
				if (isHavCommonRptExpr((Expression) ps.get(i))) {
					return true;
				}
			}
		} else if (exp instanceof Area3DExpr) {
			if (isHavCommonRptExpr(((Area3DExpr) exp).getArea())) {
				return true;
			}
		} else if (exp instanceof Ref3DExpr) {
			if (isHavCommonRptExpr(((Ref3DExpr) exp).getRef())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * <p>
	 * Description : 判断是否为单元格或区域
	 * </p>
	 */
	private static boolean isReferenceExprORareaExpr(Expression expr) {
		// Null fails both instanceof tests and returns false.
		if (expr instanceof ReferenceExpr || expr instanceof AreaExpr) {
			return true;
		} else {
			return false;
		}
	}

}
