/*
 * Recognises AND(a,b) and OR(a,b) text, case-insensitively, and builds a BinaryExpr with an
 * AndOper or OrOper operator. Both operands are parsed by Parse2RPN. The split works like the IF
 * parser: drop the prefix and the final ')', track parenthesis depth, and cut at the single comma
 * found at depth zero.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class LogicProxy {
	private static final String LOGIC_AND_TAG = "^(?i)AND\\(.*?\\)$";
	private static final String LOGIC_OR_TAG = "^(?i)OR\\(.*?\\)$";

	public static boolean isLogic(String formulaStr) {
		if (StringUtils.isEmpty(formulaStr)) {
			return false;
		}
		return formulaStr.trim().matches(LOGIC_AND_TAG) || formulaStr.trim().matches(LOGIC_OR_TAG);
	}

	// AND(表达式,表达式) 或 OR(表达式,表达式)
	public static BinaryExpr parse(String formulaStr) {

		BinaryExpr binaryExpr = null;
		if (formulaStr.trim().matches(LOGIC_AND_TAG)) {
			binaryExpr = new BinaryExpr(new AndOper());
			// Cuts 'AND(' (4 characters) or 'OR(' (3 characters) from the front and the final ')'
			// from the end.
			formulaStr = formulaStr.substring(4, formulaStr.length() - 1);
		} else if (formulaStr.trim().matches(LOGIC_OR_TAG)) {
			binaryExpr = new BinaryExpr(new OrOper());
			formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		} else {
			return null;
		}
		// 循环，以游走方式，获取表达式
		int count = formulaStr.length();
		int bracket = 0;
		int brace = 0;
		StringBuilder conditionStr = new StringBuilder();

		int tag = 0;
		for (int index = 0; index < count; index++) {
			char ch = formulaStr.charAt(index);
			if (ch == '(') {
				bracket++;
			}
			if (ch == ')') {
				bracket--;
			}

			if (bracket < 0) {
				throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "LogicProxy_0", "epm-eb-olap", new Object[0]));
			}
			// Any second top-level comma ends in a ParseException, either here or at the tag check
			// below.
			if (bracket == 0 && ch == ',') {

				if (conditionStr.length() > 0) {
					Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
					parse2RPN.parse();
					IExpress expr = parse2RPN.getExpr();

					if (tag == 0) {
						binaryExpr.setLeft(expr);
					} else {
						throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "LogicProxy_0", "epm-eb-olap", new Object[0]));
					}
				}

				tag++;
				conditionStr.setLength(0);
				continue;
			} else {
				conditionStr.append(ch);
			}
		}

		// Example: 'AND(a>1,b<2)' ends with tag 1 and 'b<2' buffered as the right operand.
		if (tag != 1) {
			throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查", "LogicProxy_0", "epm-eb-olap", new Object[0]));
		}
		if (conditionStr.length() > 0) {
			Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
			parse2RPN.parse();
			IExpress expr = parse2RPN.getExpr();
			binaryExpr.setRight(expr);
		}

		return binaryExpr;
	}

}
