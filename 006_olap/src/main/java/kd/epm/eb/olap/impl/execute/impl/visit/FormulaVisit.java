/*
 * Turns a parsed expression tree back into formula text by recursive visiting. The generic visit
 * picks a type-specific overload from the node's concrete type, and each overload builds its text
 * and calls back into the dispatcher for child nodes through appendChild. Results travel as
 * FormulaVisitResult strings. The context object is handed down every call without being read
 * here, except that OtherFun nodes receive it for their own rendering. Most function overloads
 * write each argument followed by a comma, then overwrite the final character with the closing
 * parenthesis.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;

public class FormulaVisit
{
	/**
	 * The instanceof chain is tested in order, so a type that extends an earlier-listed type takes
	 * the earlier branch. A null node, an unlisted type, or an overload returning null all yield a
	 * FormulaVisitResult from the no-argument constructor.
	 */
	public FormulaVisitResult visit(IExpress express, FormulaVisitContext formulaVisitContext)
	{
		FormulaVisitResult formulaVisitResult = null;

		if(express == null)
		{
			formulaVisitResult = new FormulaVisitResult();
		}
		else if(express instanceof AbsFun)
		{
			formulaVisitResult = visit((AbsFun)express, formulaVisitContext);
		}
		else if(express instanceof AttributeFun)
		{
			formulaVisitResult = visit((AttributeFun)express, formulaVisitContext);
		}
		else if(express instanceof AVGRangeFun)
		{
			formulaVisitResult = visit((AVGRangeFun)express, formulaVisitContext);
		}
		else if(express instanceof AVGRangeSFun)
		{
			formulaVisitResult = visit((AVGRangeSFun)express, formulaVisitContext);
		}
		else if(express instanceof BinaryExpr)
		{
			formulaVisitResult = visit((BinaryExpr)express, formulaVisitContext);
		}
		else if(express instanceof CurrentMemberFun)
		{
			formulaVisitResult = visit((CurrentMemberFun)express, formulaVisitContext);
		}
		else if(express instanceof DateExpr)
		{
			formulaVisitResult = visit((DateExpr)express, formulaVisitContext);
		}
		else if(express instanceof IfExpr)
		{
			formulaVisitResult = visit((IfExpr)express, formulaVisitContext);
		}
		else if(express instanceof IRRFun)
		{
			formulaVisitResult = visit((IRRFun)express, formulaVisitContext);
		}
		else if(express instanceof ListFun)
		{
			formulaVisitResult = visit((ListFun)express, formulaVisitContext);
		}
		else if(express instanceof MaxFun)
		{
			formulaVisitResult = visit((MaxFun)express, formulaVisitContext);
		}
		else if(express instanceof MaxRangeFun)
		{
			formulaVisitResult = visit((MaxRangeFun)express, formulaVisitContext);
		}
		else if(express instanceof MdxMemberExpr)
		{
			formulaVisitResult = visit((MdxMemberExpr)express, formulaVisitContext);
		}
		else if(express instanceof MinFun)
		{
			formulaVisitResult = visit((MinFun)express, formulaVisitContext);
		}
		else if(express instanceof MinRangeFun)
		{
			formulaVisitResult = visit((MinRangeFun)express, formulaVisitContext);
		}
		else if(express instanceof NPVFun)
		{
			formulaVisitResult = visit((NPVFun)express, formulaVisitContext);
		}
		else if(express instanceof NumberExpr)
		{
			formulaVisitResult = visit((NumberExpr)express, formulaVisitContext);
		}
		else if(express instanceof OtherFun)
		{
			formulaVisitResult = visit((OtherFun)express, formulaVisitContext);
		}
		else if(express instanceof ParentFun)
		{
			formulaVisitResult = visit((ParentFun)express, formulaVisitContext);
		}
		else if(express instanceof RangeMemberSetFun)
		{
			formulaVisitResult = visit((RangeMemberSetFun)express, formulaVisitContext);
		}
		else if(express instanceof RelativeFun)
		{
			formulaVisitResult = visit((RelativeFun)express, formulaVisitContext);
		}
		else if(express instanceof SiblingFun)
		{
			formulaVisitResult = visit((SiblingFun)express, formulaVisitContext);
		}
		else if(express instanceof SimpleMemberSetFun)
		{
			formulaVisitResult = visit((SimpleMemberSetFun)express, formulaVisitContext);
		}
		else if(express instanceof SingleMemberExpr)
		{
			formulaVisitResult = visit((SingleMemberExpr)express, formulaVisitContext);
		}
		else if(express instanceof StringExpr)
		{
			formulaVisitResult = visit((StringExpr)express, formulaVisitContext);
		}
		else if(express instanceof SumFun)
		{
			formulaVisitResult = visit((SumFun)express, formulaVisitContext);
		}
		else if(express instanceof WordExpr)
		{
			formulaVisitResult = visit((WordExpr)express, formulaVisitContext);
		}

		// Keeps the return non-null whatever branch ran, so appendChild can read getFormulaStr
		// from it directly.
		if(formulaVisitResult == null)
		{
			formulaVisitResult = new FormulaVisitResult();
		}

		return formulaVisitResult;
	}

	public FormulaVisitResult visit(AbsFun express, FormulaVisitContext formulaVisitContext)
	{
		FormulaVisitResult formulaVisitResult = new FormulaVisitResult();
		// The text is built in two steps: the prefix is stored, then read back and joined with the
		// child text and ")". For example "@ABS(" plus "`A1`" gives "@ABS(`A1`)".
		formulaVisitResult.setFormulaStr("@ABS(");

		FormulaVisitResult childResult = visit(express.getExpress(), formulaVisitContext);
		formulaVisitResult.setFormulaStr(formulaVisitResult.getFormulaStr() + childResult.getFormulaStr() + ")");
		return formulaVisitResult;
	}

	public FormulaVisitResult visit(AttributeFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@Attribute");
		sb.append('[');
		sb.append(express.getFunKey());
		sb.append(']');
		sb.append('(');
		sb.append(express.getDimNumber());
		sb.append(',');
		appendChild(express.getSetExpr(), sb, formulaVisitContext);
		IExpress iExpress = new SingleMemberExpr(express.getAttribute());
		appendChild(iExpress, sb, formulaVisitContext);

		iExpress = new SingleMemberExpr(express.getAttributeValue());
		appendChild(iExpress, sb, formulaVisitContext, false);
		sb.append(')');
		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(AVGRangeFun express, FormulaVisitContext formulaVisitContext)
	{
		// Each argument is followed by a comma, and setCharAt replaces the final comma. Arguments
		// A and B give "@AVGRange(A,B," and then "@AVGRange(A,B)".
		StringBuilder sb = new StringBuilder("@AVGRange(");
		for(IExpress arg : express.getArgs())
		{
			appendChild(arg, sb, formulaVisitContext);
		}

		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(AVGRangeSFun express, FormulaVisitContext formulaVisitContext)
	{
		// Same comma-then-overwrite pattern as AVGRange, under the @AVGRangeS name.
		StringBuilder sb = new StringBuilder("@AVGRangeS(");
		for(IExpress arg : express.getArgs())
		{
			appendChild(arg, sb, formulaVisitContext);
		}

		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(BinaryExpr express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder();

		// And and Or render in function form: the operator text, then "(left,right)". Every other
		// operator renders infix.
		if((express.getOperType() instanceof AndOper) || (express.getOperType() instanceof OrOper))
		{
			sb.append(express.getOperType().getOper());
			sb.append('(');
			appendChild(express.getLeft(), sb, formulaVisitContext);
			appendChild(express.getRight(), sb, formulaVisitContext, false);
			sb.append(')');
		}
		else
		{
			// The BinaryExpr itself decides, through isAddParenthesis, whether each side needs
			// brackets. Children here are appended without commas, so with only the left side
			// bracketed, left L, operator op and right R give "(L)opR".
			boolean leftAddParenthesis = express.isAddParenthesis(express.getLeft());
			boolean rightAddParenthesis = express.isAddParenthesis(express.getRight());

			if(leftAddParenthesis)
			{
				sb.append('(');
				appendChild(express.getLeft(), sb, formulaVisitContext, false);
				sb.append(')');
			}
			else
			{
				appendChild(express.getLeft(), sb, formulaVisitContext, false);
			}

			sb.append(express.getOperType().getOper());

			if(rightAddParenthesis)
			{
				sb.append('(');
				appendChild(express.getRight(), sb, formulaVisitContext, false);
				sb.append(')');
			}
			else
			{
				appendChild(express.getRight(), sb, formulaVisitContext, false);
			}
		}

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(CurrentMemberFun express, FormulaVisitContext formulaVisitContext)
	{
		// A leaf with no child visit. Key K and dimension D give "@CurrMBR[K](D)".
		String sb = new StringBuilder().append("@CurrMBR[").append(express.getFunKey()).append(']').append('(')
				.append(express.getDimNumber()).append(')').toString();

		return new FormulaVisitResult(sb);
	}

	public FormulaVisitResult visit(DateExpr express, FormulaVisitContext formulaVisitContext)
	{
		// Uses the node's own toString as its formula text, as the NumberExpr and WordExpr
		// overloads also do.
		return new FormulaVisitResult(express.toString());
	}

	public FormulaVisitResult visit(IfExpr express, FormulaVisitContext formulaVisitContext)
	{
		// Writes IF(condition,left,right) with commas after the first two children only. A null
		// child leaves its slot empty but still keeps its comma, for example "IF(,L,R)".
		StringBuilder sb = new StringBuilder("IF(");
		appendChild(express.getCondition(), sb, formulaVisitContext);
		appendChild(express.getLeft(), sb, formulaVisitContext);
		appendChild(express.getRight(), sb, formulaVisitContext, false);
		sb.append(')');
		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(IRRFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@IRR(");

		appendChild(express.getArg0(), sb, formulaVisitContext);
		appendChild(express.getArg1(), sb, formulaVisitContext);
		// The third argument is optional. When it is null neither its text nor its comma is
		// written, so the closing parenthesis replaces the comma after the second argument:
		// "@IRR(A,B)".
		if(express.getArg2() != null)
		{
			appendChild(express.getArg2(), sb, formulaVisitContext);
		}
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(ListFun express, FormulaVisitContext formulaVisitContext)
	{
		// Unlike Parent, Relative and Sibling, the set child is appended without a comma, and ")"
		// is appended rather than overwriting a comma.
		StringBuilder sb = new StringBuilder("@List");
		sb.append('[');
		sb.append(express.getFunKey());
		sb.append(']');
		sb.append('(');
		sb.append(express.getDimNumber());
		sb.append(',');
		appendChild(express.getSetFun(), sb, formulaVisitContext, false);
		sb.append(')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(MaxFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@Max(");

		for(IExpress arg : express.getArgs())
		{
			appendChild(arg, sb, formulaVisitContext);
		}

		// Same overwrite step as AVGRange, turning "@Max(A,B," into "@Max(A,B)".
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(MaxRangeFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@MaxRange(");

		// Exactly two slots. A null argument still contributes its comma, so a null first argument
		// with B gives "@MaxRange(,B," and then "@MaxRange(,B)".
		appendChild(express.getArg0(), sb, formulaVisitContext);
		appendChild(express.getArg1(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(MdxMemberExpr express, FormulaVisitContext formulaVisitContext)
	{
		// The member name is written verbatim between "MBR:[" and "]", with no child visit.
		String sb = "MBR:[" + express.getName() + ']';

		return new FormulaVisitResult(sb);
	}

	public FormulaVisitResult visit(MinFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@Min(");

		for(IExpress arg : express.getArgs())
		{
			appendChild(arg, sb, formulaVisitContext);
		}

		// Same comma-then-overwrite pattern as Max, under the @Min name.
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(MinRangeFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@MinRange(");

		appendChild(express.getArg0(), sb, formulaVisitContext);
		appendChild(express.getArg1(), sb, formulaVisitContext);
		// Mirrors MaxRange: two slots, with the second slot's comma replaced by ")".
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(NPVFun express, FormulaVisitContext formulaVisitContext)
	{
		// All three arguments are written even when null, so at least two commas separate the
		// slots. In IRR, by contrast, the third argument may be dropped.
		StringBuilder sb = new StringBuilder("@NPV(");
		appendChild(express.getArg0(), sb, formulaVisitContext);
		appendChild(express.getArg1(), sb, formulaVisitContext);
		appendChild(express.getArg2(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(NumberExpr express, FormulaVisitContext formulaVisitContext)
	{
		return new FormulaVisitResult(express.toString());
	}

	public FormulaVisitResult visit(OtherFun express, FormulaVisitContext formulaVisitContext)
	{
		// Delegates rendering to the node itself with the shared context. A null return is
		// replaced by the dispatcher's fallback result.
		return express.formulaVisit(formulaVisitContext);
	}

	public FormulaVisitResult visit(ParentFun express, FormulaVisitContext formulaVisitContext)
	{
		StringBuilder sb = new StringBuilder("@Parent");
		sb.append('[');
		sb.append(express.getFunKey());
		sb.append(']');
		sb.append('(');
		sb.append(express.getDimNumber());
		sb.append(',');
		// Emits @Parent[key](dim,member). The member's trailing comma becomes the closing
		// parenthesis, for example "@Parent[K](D,`M`)".
		appendChild(express.getMemberExpr(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(RangeMemberSetFun express, FormulaVisitContext formulaVisitContext)
	{
		// Returns the class name as fixed text instead of rendering the node's contents.
		return new FormulaVisitResult("RangeMemberSetFun");
	}

	public FormulaVisitResult visit(RelativeFun express, FormulaVisitContext formulaVisitContext)
	{
		// Same layout as Parent, with the set expression as the single child after the dimension.
		StringBuilder sb = new StringBuilder("@Relative");
		sb.append('[');
		sb.append(express.getFunKey());
		sb.append(']');
		sb.append('(');
		sb.append(express.getDimNumber());
		sb.append(',');
		appendChild(express.getSetExpr(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(SiblingFun express, FormulaVisitContext formulaVisitContext)
	{
		// Same layout as Parent under the @Sibling name, with the member expression as the single
		// child.
		StringBuilder sb = new StringBuilder("@Sibling");
		sb.append('[');
		sb.append(express.getFunKey());
		sb.append(']');
		sb.append('(');
		sb.append(express.getDimNumber());
		sb.append(',');
		appendChild(express.getMemberExpr(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(SimpleMemberSetFun express, FormulaVisitContext formulaVisitContext)
	{
		// Like RangeMemberSetFun, yields fixed text rather than the node's contents.
		return new FormulaVisitResult("SimpleMemberSetFun");
	}

	public FormulaVisitResult visit(SingleMemberExpr express, FormulaVisitContext formulaVisitContext)
	{
		// Member numbers are quoted in backticks, so A1 becomes `A1`. Attribute, Sum and other
		// composite nodes reach this through their member children.
		return new FormulaVisitResult("`" + express.getMemNumber() + "`");
	}

	public FormulaVisitResult visit(StringExpr express, FormulaVisitContext formulaVisitContext)
	{
		// The text comes from toShrekString called with a null argument.
		return new FormulaVisitResult(express.toShrekString(null));
	}

	public FormulaVisitResult visit(SumFun express, FormulaVisitContext formulaVisitContext)
	{
		// Renders under the name @SumRange with the member first, then the set. M and S give
		// "@SumRange(M,S," before the final comma becomes ")".
		StringBuilder sb = new StringBuilder("@SumRange(");
		appendChild(express.getMemberExpr(), sb, formulaVisitContext);
		appendChild(express.getSetExpr(), sb, formulaVisitContext);
		sb.setCharAt(sb.length() - 1, ')');

		return new FormulaVisitResult(sb.toString());
	}

	public FormulaVisitResult visit(WordExpr express, FormulaVisitContext formulaVisitContext)
	{
		return new FormulaVisitResult(express.toString());
	}

	/**
	 * The default form, which follows the child with a comma, for every argument except the last
	 * written one.
	 */
	private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext)
	{
		appendChild(arg, sb, formulaVisitContext, true);
	}

	/**
	 * A null child writes no text but still gets its comma when addComma is true, so argument
	 * positions are kept. The callers that overwrite the final character rely on that comma being
	 * present even when the last argument is null.
	 */
	private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext, boolean addComma)
	{
		if(arg != null)
		{
			FormulaVisitResult childResult = visit(arg, formulaVisitContext);
			sb.append(childResult.getFormulaStr());
		}

		if(addComma)
			sb.append(',');
	}
}
