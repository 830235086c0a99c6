/*
 * Builds an expression tree from a postfix token list: operands are pushed on a stack, and each
 * operator pops its right then its left operand and pushes the combined binary node.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 计算表达式解析 后序表达式转二叉树
 */

public class ExprParse {

	/**
	 * Postfix sequence that mixes AbstractOper operators and IExpress operands; parse skips any
	 * other object in it.
	 */
	private final List tokens;

	/**
	 * 构造方法
	 */
	public ExprParse(List tokens) {
		this.tokens = tokens;
	}

	public IExpress parse() {
		if (tokens == null || tokens.isEmpty()) { return null; }
		Stack stack = new Stack();
		int size = tokens.size();
		for (int i = 0; i < size; i++) {
			Object obj = tokens.get(i);
			if (obj instanceof AbstractOper) {
				buildBinaryOp(stack, (AbstractOper) obj);
			} else if (obj instanceof IExpress) {
				IExpress memExpr = (IExpress) obj;
				stack.push(memExpr);
			}
		}
		// For well-formed input exactly one node remains here, the root of the tree.
		return (IExpress) stack.pop();
	}

	private void buildBinaryOp(Stack stack, AbstractOper operType) {
		BinaryExpr be = new BinaryExpr(operType);
		// 记得此处：右子树在上
		be.setRight((IExpress) stack.pop());
		// Unary minus: the tokens [5, -] leave the stack empty after 5 is popped, so the node
		// becomes 0 - 5; any other operator at this point is a formula error.
		if (stack.isEmpty()) {
			if (!operType.getOper().equals("-")) {
				throw new ParseException(ResManager.loadKDString(
						"您所输入的公式有错误。", "RuleManagePlugin2_98",
						"epm-eb-formplugin", new Object[] {}));
			} else {
				be.setLeft(new NumberExpr("0"));
			}
		} else {
			be.setLeft((IExpress) stack.pop());
		}
		stack.push(be);
	}
}
