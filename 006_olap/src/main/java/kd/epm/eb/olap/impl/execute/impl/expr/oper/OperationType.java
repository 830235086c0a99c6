/*
 * Holds numeric ids for bracket, arithmetic, comparison, assignment, logic and comma operators,
 * plus a priority table over them. getPRI maps an id to a priority where a larger number binds
 * tighter. comparePRI subtracts two such priorities, and getReturnTypeBySid classifies an operator
 * as Boolean or Numeric by its priority band. Ids with no case in getPRI, such as square brackets,
 * braces and the comma, get PRI_ERROR (-1).
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

public class OperationType {
	/**
	 * Ids of AND, OR, >, <, assignment, >=, <= and !=.
	 */
	public static final List<Integer> logicCompare = Arrays.asList(22,23,15,17,20,14,16,18);
	/**
	 * Ids of the four operators *, /, + and -.
	 */
	public static final List<Integer> jiajianchengchu = Arrays.asList(8,9,11,12);
	
    public static final int LEFT_PARENTHESES_OP = 1;// '('
    public static final int RIGHT_PARENTHESES_OP = 2;// ')'
    public static final int LEFT_BRACKET_OP = 3;// '['
    public static final int RIGHT_BRACKET_OP = 4;// ']'
    public static final int LEFT_BRACE_OP = 5;// '{'
    public static final int RIGHT_BRACE_OP = 6;// '}'

    //普通的操作符
	public static final int POWER_OP = 7;	// Power
	
	public static final int MULTIPLY_OP = 8;// *
    public static final int DIV_OP = 9;// /
    public static final int MOD_OP = 10;// %
    public static final int ADD_OP = 11;// +
    public static final int SUB_OP = 12;// -

    
    public static final int EQUAL_OP = 13;// =
    public static final int GREATEREQUAL_OP = 14;// >=
    public static final int GREATERTHAN_OP = 15;// >
    public static final int LESSEQUAL_OP = 16;// <=
    public static final int LESSTHAN_OP = 17;// <
    public static final int NOTEQUAL_OP = 18;// !=

    public static final int ASSIGNMENT_OP = 20;//赋值运算符
    
    public static final int LOGIC_NOT_OP = 21;
    public static final int LOGIC_AND_OP = 22;//LOGIC
    public static final int LOGIC_OR_OP = 23;//LOGIC
    
    public static final int COMMA_OP = 24;// ,
    
    
    private static final int PRI_ERROR = -1;//运算符的错误计算
    /**
     * PRI0 is the largest value (8) and PRI8 the smallest (0), so a lower-numbered constant means
     * tighter binding.
     */
    private static final int PRI0 = 8;
    private static final int PRI1 = 7;
    private static final int PRI2 = 6;
    private static final int PRI3 = 5;
    private static final int PRI4 = 4;
    private static final int PRI5 = 3;
    private static final int PRI6 = 2;
    private static final int PRI7 = 1;
    private static final int PRI8 = 0;
    

    /**
     * The same id always gives 0; otherwise a positive result means oper1 binds tighter. Example:
     * MULTIPLY_OP against ADD_OP gives 5 - 4 = 1.
     */
    public static int comparePRI(int oper1, int oper2) {
        if (oper1 == oper2) {
            return 0;
        } else {
            return getPRI(oper1) - getPRI(oper2);
        }
    }
    
    private static int getPRI(int oper) {
        int PRI = PRI_ERROR;
        switch (oper) {
            case LEFT_PARENTHESES_OP:
            case RIGHT_PARENTHESES_OP:
                PRI = PRI0;
                break;          
            case POWER_OP:
            	PRI = PRI1;
            	break;
            case MULTIPLY_OP:
            case DIV_OP:
            case MOD_OP:
                PRI = PRI3;
                break;
            case ADD_OP:
            case SUB_OP:
                PRI = PRI4;
                break;
            case LESSTHAN_OP:
            case GREATERTHAN_OP:
            case LESSEQUAL_OP:
            case GREATEREQUAL_OP:
            case NOTEQUAL_OP:
            case EQUAL_OP:
                PRI = PRI5;
                break;
            case LOGIC_NOT_OP:
                PRI = PRI2;
                break;
            case LOGIC_AND_OP:
                PRI = PRI6;
                break;
            case LOGIC_OR_OP:
                PRI = PRI7;
                break;
            case OperationType.ASSIGNMENT_OP:
            	PRI = PRI8;
            	break;
            default:
                break;
        }
        return PRI;
    }

    public static AbstractOper getOperByStr(String oper) {
    	switch (oper) {
        case "(":
        	break;
        case ")":
            break;
        }
    	
    	return null;
    }

    public static FunReturnType getReturnTypeBySid(int sid) {
		// Parentheses (PRI0), assignment (PRI8) and ids without a priority (-1) fall through to
		// null. Example: LESSTHAN_OP has PRI5 and LOGIC_NOT_OP has PRI2, so both give Boolean,
		// while POWER_OP has PRI1 and gives Numeric.
		int pri = getPRI(sid);
		switch (pri)
		{
		case PRI7:
		case PRI6:
		case PRI5:
		case PRI2:
			return FunReturnType.Boolean;
		case PRI4:
		case PRI3:
		case PRI1:
			return FunReturnType.Numeric;
		}
		return null;
	}

}
