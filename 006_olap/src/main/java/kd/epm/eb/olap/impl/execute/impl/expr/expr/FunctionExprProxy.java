/*
 * Splits the argument list of a function call string into argument expressions, each parsed on its
 * own by Parse2RPN, in the order they appear. Bracket depth is tracked so that commas inside
 * nested calls, brackets or braces do not split arguments.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

public class FunctionExprProxy
{
	public static List<IExpress> parse(String functionStr)
	{
		int pSize = 0;// 小括号的个数，start with 0
		int bkSize = 0;// 中括号的个数，start with 0
		int brSize = 0;// 大括号的个数，start with 0
		int index = 0;// 开始查找的位置，用于计算子字符串
		List<IExpress> params = new LinkedList<IExpress>();
		functionStr = functionStr.trim();
		// Without an opening parenthesis there are no arguments and the list stays empty;
		// otherwise the argument text runs from just after the first ( up to, but not including,
		// the last character.
		int begin = functionStr.indexOf("(");
		if (begin == -1)
		{
			return params;
		}
		else
		{
			String function = functionStr.substring(begin + 1,
					functionStr.length() - 1);
			for (int i = 0, in = function.length(); i < in; i++)
			{
				char _char = function.charAt(i);
				if ('(' == _char)
				{
					pSize++;
				}
				else if ('[' == _char)
				{
					bkSize++;
				}
				else if ('{' == _char)
				{
					brSize++;
				}
				else if (')' == _char)
				{
					pSize--;
				}
				else if (']' == _char)
				{
					bkSize--;
				}
				else if ('}' == _char)
				{
					brSize--;
				}
				// Commas split only at depth zero for all three bracket kinds, so F(a,(b,c),d)
				// yields a, (b,c) and d.
				if (pSize == 0 && bkSize == 0 && brSize == 0 && ',' == _char)
				{
					String paramStr = function.substring(index, i);// 根据两个逗号的位置，截取逗号之间的子字符串
					index = i + 1;
					Parse2RPN parse2RPN = new Parse2RPN(paramStr);
					parse2RPN.parse();
					params.add(parse2RPN.getExpr());
				}
				// The final character closes the last argument; with empty parentheses the loop
				// never runs and no argument is added.
				if (i == function.length() - 1)
				{
					String paramStr = function.substring(index, i + 1);
					Parse2RPN parse2RPN = new Parse2RPN(paramStr);
					parse2RPN.parse();
					params.add(parse2RPN.getExpr());
				}
			}
		}
		return params;
	}
}
