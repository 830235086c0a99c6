/*
 * Turns a postfix list of formula tokens into an expression tree in one left-to-right pass over a
 * single stack. Operand tokens push leaf expressions: numbers, strings, booleans, names, empty
 * arguments, and cell or area references with or without a sheet name. Operator tokens pop their
 * operands and push a node built from them. Binary operators go through buildBinaryOp, a function
 * call pops as many entries as its token reports, and a unary operator pops one. The entry on top
 * after the last token is the root of the tree.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import java.util.List;
import java.util.Stack;

import kd.epm.eb.common.ebcommon.spread.formula.expr.Area3DExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.AreaExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.BinaryOperationExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.BoolExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.EmptyArgExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;
import kd.epm.eb.common.ebcommon.spread.formula.expr.FunctionExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.IntExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.NameExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.NumberExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Ref3DExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.ReferenceExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.StringExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.UnaryOperationExpr;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.AddPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.Area3DPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.AreaPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.BoolPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.ConcatPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.DividePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.EmptyArgPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.EqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.FuncVarPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.GreaterEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.GreaterThanPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.IntPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.LessEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.LessThanPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.MultiplyPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NamePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NotEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NumberPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.OperationPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.PercentPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.PowerPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.Ref3DPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.ReferencePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.StringPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.SubtractPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.UnaryMinusPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.UnaryPlusPtg;

public class ExcelFormulaParser
{
	/**
	 * Tokens in postfix order. The list is kept by reference and not copied, so it must not change
	 * while parse runs.
	 */
	private final List<Object> tokens;

	public ExcelFormulaParser(List<Object> tokens)
	{
		this.tokens = tokens;
	}

	/**
	 * Returns null for a null or empty token list; otherwise it reads every token once and returns
	 * the root. Calling it again builds a fresh tree from the same list.
	 */
	public Expression parse() throws Exception
	{
		if (tokens == null || 0 == tokens.size()) { return null; }
		// Holds subtrees that are still waiting for an operator. Popping from an empty stack
		// throws EmptyStackException, so an operator with too few operands before it fails here.
		Stack<Expression> stack = new Stack<Expression>();
		int numPtgs = tokens.size();
		for (int i = 0; i < numPtgs; i++)
		{
			Object object = tokens.get(i);

			if (object instanceof OperationPtg)
			{
				// Each binary operator token maps to a fixed integer type code for
				// BinaryOperationExpr, for example SubtractPtg to 8 and ConcatPtg to 9, and
				// consumes the top two stack entries.
				if (object instanceof AddPtg)
				{
					// ( 1 2) Add() ---- ( (1)+(2) )
					buildBinaryOp(stack, 7);
				} else if (object instanceof SubtractPtg)
				{
					buildBinaryOp(stack, 8);
				} else if (object instanceof MultiplyPtg)
				{
					buildBinaryOp(stack, 5);
				} else if (object instanceof DividePtg)
				{
					buildBinaryOp(stack, 6);
				} else if (object instanceof PowerPtg)
				{
					buildBinaryOp(stack, 4);
				} else if (object instanceof LessEqualPtg)
				{
					buildBinaryOp(stack, 13);
				} else if (object instanceof EqualPtg)
				{
					buildBinaryOp(stack, 10);
				} else if (object instanceof LessThanPtg)
				{
					buildBinaryOp(stack, 14);
				} else if (object instanceof NotEqualPtg)
				{
					buildBinaryOp(stack, 15);
				} else if (object instanceof GreaterEqualPtg)
				{
					buildBinaryOp(stack, 11);
				} else if (object instanceof GreaterThanPtg)
				{
					buildBinaryOp(stack, 12);
				}else if(object instanceof ConcatPtg )
				{
					buildBinaryOp(stack, 9);
				} else if (object instanceof FuncVarPtg)
				{
					// A function token carries its own operand count, so calls with any number of
					// arguments, including zero, are built the same way.
					FunctionExpr bop = new FunctionExpr(((FuncVarPtg)object).getName());
					// get the arguments of the function
					int numOperands = ((FuncVarPtg)object).getNumberOfOperands();
					for (int j = 0; j < numOperands; j++)
					{
						// Inserting at index 0 restores source order: with a, b, c on the stack
						// and three operands, c is popped first but ends up last, giving
						// parameters a, b, c.
						bop.getParameters().add(0, stack.pop());
					}
					stack.push(bop);
				}
				// unary operators (+, -, %)
				else if (object instanceof UnaryMinusPtg
						|| object instanceof UnaryPlusPtg
						|| object instanceof PercentPtg)
				{
					// Unary plus, unary minus and percent each take only the top entry as their
					// operand.
					Expression expr = stack.pop();
					// Starts at 3, the percent code, and is overwritten with 1 for plus or 2 for
					// minus.
					int type = 3;
					if (object instanceof UnaryPlusPtg)
					{
						type = 1;
					} else if (object instanceof UnaryMinusPtg)
					{
						type = 2;
					} else if (object instanceof PercentPtg)
					{
						type = 3;
					}
					UnaryOperationExpr e = new UnaryOperationExpr(type);
					e.setOperand(expr);
					stack.push(e);
				}
			} else
			{
				// Non-operator tokens become leaves. A token that matches none of the branches
				// below pushes nothing and is skipped.
				if (object instanceof IntPtg)
				{
					IntExpr e = new IntExpr();
					e.setValue(((IntPtg)object).getValue());
					stack.push(e);
				} else if (object instanceof NumberPtg)
				{
					NumberExpr e = new NumberExpr(((NumberPtg)object).getValue());
					stack.push(e);
				} else if (object instanceof StringPtg)
				{
					StringExpr e = new StringExpr(((StringPtg)object).getValue());
					stack.push(e);
				} else if (object instanceof BoolPtg)
				{
					BoolExpr e = new BoolExpr(((BoolPtg)object).getValue());
					stack.push(e);
					// 区域
				} else if (object instanceof AreaPtg)
				{
					AreaPtg p = (AreaPtg)object;
					// Copies the four bounds and then each of the four relative flags separately,
					// so a mixed reference keeps track of which of its corners are relative.
					AreaExpr exp = new AreaExpr(p.getFirstRow(), p.getFirstColumn(), p.getLastRow(), p.getLastColumn());
					exp.setFirstColRel(p.isFirstColRelative());
					exp.setLastColRel(p.isLastColRelative());
					exp.setFirstRowRel(p.isFirstRowRelative());
					exp.setLastRowRel(p.isLastRowRelative());
					stack.push(exp);;
				} else if (object instanceof ReferencePtg)
				{
					ReferencePtg p = (ReferencePtg)object;
					ReferenceExpr exp = new ReferenceExpr();
					// Row and column are set through public fields, while the relative flags use
					// setters.
					exp.col = p.getColumn();
					exp.row = p.getRow();
					exp.setColRel(p.isColRelative());
					exp.setRowRel(p.isRowRelative());
					stack.push(exp);
				}
				// represent a 3D area reference in a formula with a sheet name
				else if (object instanceof Area3DPtg)
				{
					// A sheet-qualified area becomes a wrapper that holds the sheet name and an
					// AreaExpr built exactly as for a plain area.
					Area3DPtg p = (Area3DPtg)object;
					Area3DExpr exp = new Area3DExpr();
					exp.setSheetName(p.getSheetName());
					AreaExpr area = new AreaExpr(p.getFirstRow(), p.getFirstColumn(), p.getLastRow(), p.getLastColumn());
					area.setFirstColRel(p.isFirstColRelative());
					area.setLastColRel(p.isLastColRelative());
					area.setFirstRowRel(p.isFirstRowRelative());
					area.setLastRowRel(p.isLastRowRelative());
					exp.setArea(area);
					stack.push(exp);
				} else if (object instanceof Ref3DPtg)
				{
					Ref3DPtg p = (Ref3DPtg)object;
					// Same shape as the 3D area case, wrapping a ReferenceExpr that carries the
					// cell position and its relative flags.
					Ref3DExpr expr = new Ref3DExpr();
					expr.setSheetName(p.getSheetName());
					ReferenceExpr ref = new ReferenceExpr();
					ref.row = p.getRow();
					ref.col = p.getColumn();
					ref.setColRel(p.isColRelative());
					ref.setRowRel(p.isRowRelative());
					expr.setRef(ref);
					stack.push(expr);
				}
                else if(object instanceof NamePtg)
                {
                    stack.push(new NameExpr(((NamePtg)object).getText()));
                }
                else if(object instanceof EmptyArgPtg)
                {
                    // An empty argument still takes a stack slot, so a function call with a
                    // skipped argument finds as many entries as its operand count.
                    stack.push(new EmptyArgExpr());
                }
			}
		}
		// The top entry is the root; well-formed postfix input leaves it as the only entry.
		return stack.pop();
	}

	/**
	 * Pops the right operand before the left because the later token sits on top. For tokens 5, 3
	 * and then a subtract, right is 3 and left is 5, giving 5 - 3 with code 8. Swapping the two
	 * pops would reverse every non-commutative operator.
	 */
	public void buildBinaryOp(Stack<Expression> stack, int type)
	{
		BinaryOperationExpr bop = new BinaryOperationExpr(type);
		bop.setRight(stack.pop());
		bop.setLeft(stack.pop());
		stack.push(bop);
	}

}
