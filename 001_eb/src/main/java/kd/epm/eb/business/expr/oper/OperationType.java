package kd.epm.eb.business.expr.oper;

import kd.epm.eb.business.expr.Type;

/**
 * SIDs and precedence of the formula operators. Larger precedence values bind tighter.
 */
public class OperationType {

    public static final int LEFT_PARENTHESES_OP = 1;// '('
    public static final int RIGHT_PARENTHESES_OP = 2;// ')'

    public static final int MULTIPLY_OP = 8;// *
    public static final int DIV_OP = 9;// /
    public static final int ADD_OP = 11;// +
    public static final int SUB_OP = 12;// -

    public static final int EQUAL_OP = 13;// =
    public static final int GREATEREQUAL_OP = 14;// >=
    public static final int GREATERTHAN_OP = 15;// >
    public static final int LESSEQUAL_OP = 16;// <=
    public static final int LESSTHAN_OP = 17;// <
    public static final int NOTEQUAL_OP = 18;// <>

    public static final int ASSIGNMENT_OP = 20;//赋值运算符

    public static final int LOGIC_NOT_OP = 21;
    public static final int LOGIC_AND_OP = 22;
    public static final int LOGIC_OR_OP = 23;

    public static final int COMMA_OP = 24;// ,

    private static final int PRI_ERROR = -1;
    private static final int PRI0 = 8;
    private static final int PRI2 = 6;
    private static final int PRI3 = 5;
    private static final int PRI4 = 4;
    private static final int PRI5 = 3;
    private static final int PRI6 = 2;
    private static final int PRI7 = 1;
    private static final int PRI8 = 0;

    /**
     * Positive when oper1 binds tighter than oper2, 0 for the same SID.
     */
    public static int comparePRI(int oper1, int oper2) {
        if (oper1 == oper2) {
            return 0;
        }
        return getPRI(oper1) - getPRI(oper2);
    }

    public static int getPRI(int oper) {
        switch (oper) {
            case LEFT_PARENTHESES_OP:
            case RIGHT_PARENTHESES_OP:
                return PRI0;
            case MULTIPLY_OP:
            case DIV_OP:
                return PRI3;
            case ADD_OP:
            case SUB_OP:
                return PRI4;
            case LESSTHAN_OP:
            case GREATERTHAN_OP:
            case LESSEQUAL_OP:
            case GREATEREQUAL_OP:
            case NOTEQUAL_OP:
            case EQUAL_OP:
                return PRI5;
            case LOGIC_NOT_OP:
                return PRI2;
            case LOGIC_AND_OP:
                return PRI6;
            case LOGIC_OR_OP:
                return PRI7;
            case ASSIGNMENT_OP:
                return PRI8;
            default:
                return PRI_ERROR;
        }
    }

    /**
     * The operator for its text; "==" is read as "=" and "!=" as "<>". Unknown text gives null.
     */
    public static AbstractOper getOperByStr(String oper) {
        if (oper == null) {
            return null;
        }
        switch (oper.toUpperCase()) {
            case "*":
                return new Oper("*", MULTIPLY_OP);
            case "/":
                return new Oper("/", DIV_OP);
            case "+":
                return new Oper("+", ADD_OP);
            case "-":
                return new Oper("-", SUB_OP);
            case "=":
            case "==":
                return new Oper("=", EQUAL_OP);
            case ">=":
                return new Oper(">=", GREATEREQUAL_OP);
            case ">":
                return new Oper(">", GREATERTHAN_OP);
            case "<=":
                return new Oper("<=", LESSEQUAL_OP);
            case "<":
                return new Oper("<", LESSTHAN_OP);
            case "<>":
            case "!=":
                return new Oper("<>", NOTEQUAL_OP);
            case "AND":
            case "&&":
                return new AndOper();
            case "OR":
            case "||":
                return new OrOper();
            default:
                return null;
        }
    }

    /**
     * Comparisons and logic give Boolean, arithmetic gives Number; other SIDs give null.
     */
    public static Type getReturnTypeBySid(int sid) {
        switch (getPRI(sid)) {
            case PRI7:
            case PRI6:
            case PRI5:
            case PRI2:
                return Type.Boolean;
            case PRI4:
            case PRI3:
                return Type.Number;
            default:
                return null;
        }
    }

    private static class Oper extends AbstractOper {
        Oper(String oper, int sid) {
            super(oper, sid);
        }
    }
}
