/*
 * Gives the symbols and keywords that expression text is built from and scanned by. Several
 * symbols exist both as a String for concatenation and as a char for character comparison, for
 * example "@" and '@', or "(" and '('. LINE_BREAK_MARK is the two-character "\r\n", while ENTER
 * and LINE_FEED are the single characters, so a scan has to test for each of them. STACK_OPERATOR
 * is the char with code 0, not the digit '0', so it cannot be confused with any printable symbol
 * here. MBR, GVF, VAR, FX, IF and ELSE are the markers written into expressions.
 */
package kd.epm.eb.common.constant;

/**
 * 表达式常量
 */
public class ExprConstants {

    /**
     * 双引号
     */
    public static final String QUOTATION_MARK = "\"";
    /**
     * 冒号
     */
    public static final String COLON_MARK = ":";
    /**
     * 逗号
     */
    public static final String COMMA_MARK = ",";
    /**
     * 减号
     */
    public static final String MINUS_MARK = "-";
    /**
     * 分号
     */
    public static final String SEMICOLON_MARK = ";";
    /**
     * 换行
     */
    public static final String LINE_BREAK_MARK = "\r\n";
    /**
     * 空串
     */
    public static final String NULL_MARK = "";
    /**
     * 下划线
     */
    public static final String UNDERLINE_MARK = "_";

    /**
     * 惊叹号！
     */
    public static final String EXCLAMATION_MARK = "!";

    /**
     * @ - 函数标识符
     */
    public static final String FUNCTION_MARK = "@";

    /**
     * @ - 函数标识符
     */
    public static final char FUNCTION_OPERATOR = '@';

    /**
     * ( - 左括号
     */
    public static final String LEFT_PARENTHESIS_MARK = "(";
    /**
     * ) - 右括号
     */
    public static final String RIGHT_PARENTHESIS_MARK = ")";
    /**
     * [ - 左中括号
     */
    public static final String LEFT_BRACKET_MARK = "[";
    /**
     * ] - 右中括号
     */
    public static final String RIGHT_BRACKET_MARK = "]";
    /**
     * { - 左大括号
     */
    public static final String LEFT_BRACE_MARK = "{";
    /**
     * } - 右大括号
     */
    public static final String RIGHT_BRACE_MARK = "}";
    /**
     * MBR - 表达式标识 -标准MDX
     */
    public static final String MDX_MEMBER_MARK = "MBR";
    /**
     * GVF - 表达式标识- 公式
     */
    public static final String FORMULA_MARK = "GVF";
    /**
     * VAR - 表达式标识 -变量
     */
    public static final String VARIATE_MARK = "VAR";
    /**
     * FX - 表达式标识 -函数
     */
    public static final String FUNCTION_RULE_MARK = "FX";
    /**
     * IF - 表达式标识 -条件-拼IF
     */
    public static final String CONDITION_MARK = "IF";
    /**
     * ELSE - 表达式标识 -条件-拼ELSE
     */
    public static final String CONDITION_ELSE_MARK = "ELSE";

    /**
     * ? - 条件
     */
    public static final char CONDITION_QUEST_MARK = '?';

    /**
     * 栈操作标识
     */
    public static final char STACK_OPERATOR = 0;
    /**
     * 制表符 （Tab）
     */
    public static final char TAB = '\t';
    /**
     * 回车符（Enter）
     */
    public static final char ENTER = '\r';
    /**
     * 换行符
     */
    public static final char LINE_FEED = '\n';
    /**
     * 空白
     */
    public static final char WHITE = ' ';
    /**
     * ; - 分号
     */
    public static final char SEMICOLON = ';';
    /**
     * , - 逗号
     */
    public static final char COMMA = ',';
    /**
     * : - 冒号
     */
    public static final char COLON = ':';
    /**
     * ( - 左括号
     */
    public static final char LEFT_PARENTHESIS = '(';
    /**
     * ) - 右括号
     */
    public static final char RIGHT_PARENTHESIS = ')';
    /**
     * [ - 左中括号
     */
    public static final char LEFT_BRACKET = '[';
    /**
     * ] - 右中括号
     */
    public static final char RIGHT_BRACKET = ']';
    /**
     * { - 左大括号
     */
    public static final char LEFT_BRACE = '{';
    /**
     * } - 右大括号
     */
    public static final char RIGHT_BRACE = '}';

    /**
     * " - 引号
     */
    public static final char QUOTATION = '"';
    /**
     * 运算符
     */
    private static final char[] OPERATIONS = new char[]{'+', '-', '*', '/', '%', '=', '<', '>', '&', '|'};

    /**
     * Returns the ten operator characters, in the order + - * / % = < > & |. It returns the static
     * array itself, so every caller sees the same array instance.
     */
    public static char[] getOperations() {
        return OPERATIONS;
    }


}
