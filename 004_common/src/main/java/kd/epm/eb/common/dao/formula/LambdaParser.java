/*
 * Splits a formula assignment of the form left=right into its two trimmed sides and rejects a
 * malformed left side with a RuntimeException whose message comes from ResManager. parseExpression
 * sends a left side that starts with value( or v( to valueParse, which returns the quoted member
 * list inside the parentheses. Any other left side goes to stringParse, which accepts only an
 * identifier.
 */
package kd.epm.eb.common.dao.formula;

import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 用于解析、校验公式表达式
 */
public class LambdaParser {

    /**
     * 表达式解析公式，成员如果带有单引号，单引号必须是成对出现的
     *
     * @return first: 等号左边, second: 等号右边
     */
    public static Pair<String, String> parseExpression(String expression) {
        String value = expression.trim();
        // The check is case-sensitive, so an expression starting with V( goes to stringParse,
        // which then rejects the parenthesis.
        if (startCheck(value, "value(") || startCheck(value, "v(")) { // 解析成员维度的表达式
            return valueParse(value);
        } else {
            return stringParse(value);
        }
    }

    /**
     * Compares the pattern with data one position at a time. A data character at or below space is
     * accepted for that position without being compared, and running out of data before the
     * pattern ends returns false.
     */
    private static boolean startCheck(String data, String startString) {
        int i = 0;
        for (char c : startString.toCharArray()) {
            if (i >= data.length()) {
                return false;
            }
            if (data.charAt(i) <= ' ') {
                i++;
            } else {
                if (c != data.charAt(i++)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 解析字符串，例如："CASHFLOWEX=abc" 变成 first:CASHFLOWEX second:abc
     */
    private static Pair<String, String> stringParse(String expression) {
        int i;
        StringBuilder left = new StringBuilder();
        // An empty expression fails here with StringIndexOutOfBoundsException before any rule is
        // checked.
        char temp = expression.charAt(0);
        if ((temp >= 'a' && temp <= 'z') || (temp >= 'A' && temp <= 'Z') || (temp == '_')) {
            left.append(expression.charAt(0));
        } else {
            throw new RuntimeException(ResManager.loadResFormat("表达式：%1，等号的左边字符应符合要求：[_a-zA-Z][_a-zA-Z0-9]*?", "LambdaParser_0", "epm-eb-common", expression));
        }
        // Stops at the first equals sign. Spaces are not allowed before it, so "A1 = 2" throws at
        // the space. If there is no equals sign, i ends at the length and the substring call below
        // throws StringIndexOutOfBoundsException.
        for (i = 1; i < expression.length(); i++) {
            temp = expression.charAt(i);
            if (temp == '=') {
                break;
            }
            if ((temp >= 'a' && temp <= 'z') || (temp >= 'A' && temp <= 'Z') || (temp >= '0' && temp <= '9') || (temp == '_')) {
                left.append(expression.charAt(i));
            } else {
                throw new RuntimeException(ResManager.loadResFormat("表达式：%1，等号的左边字符应符合要求：[_a-zA-Z][_a-zA-Z0-9]*?", "LambdaParser_0", "epm-eb-common", expression));
            }
        }
        String right = expression.substring(i + 1);
        String leftStr = left.toString().trim();
        return Pair.of(leftStr, right.trim());
    }

    /**
     * 解析值表达式，例如："value('a,b,c')=xxx" 变成 first:a,b,c second:xxx
     * 校验括号和单引号成对出现，且等号右侧有内容
     */
    private static Pair<String, String> valueParse(String expression) {
        int i = 0;
        StringBuilder left = new StringBuilder();
        Stack<Character> stack = new Stack<>();

        // --- find '(' to push stack ---
        for (i = 0; i < expression.length(); i++) {
            char temp = expression.charAt(i);
            if (temp == '(') {
                stack.push(expression.charAt(i));
                i++;
                break;
            }
        }
        // Starts at -1, and each closed quote pair adds one. A second pair therefore makes the
        // value positive and stops the scan. Codes 3 and 4 mark a stray visible character.
        int errorFlg = -1;
        for (; i < expression.length(); i++) {
            if (errorFlg > 0) {
                break;
            }
            char temp = expression.charAt(i);
            if (stack.empty()) {
                if (temp == '=') {
                    break;
                }
                //括号出栈后，找到=号前或者找到可见字符之前 有不可见字符是正常情况
                if (temp >= '!' && temp <= '~') {
                    errorFlg = 4;
                    break;
                }
            }
            // Trace of value('a')=1: the parenthesis and the first quote are pushed, a is kept,
            // the second quote pops and errorFlg becomes 0, and ) pops the parenthesis. The = then
            // ends the loop at i 10, and left ")'a')" reduces to a.
            if (temp == '\'') {
                if (stack.lastElement() == expression.charAt(i)) {
                    stack.pop();
                    errorFlg++;
                } else {
                    stack.push(expression.charAt(i));
                }
            } else if (temp == ')') {
                if (stack.lastElement() == '(') {
                    stack.pop();
                } else if (stack.lastElement() != '\'') {
                    errorFlg = 2;
                    break;
                }
            } else if (temp >= '!' && temp <= '~' && stack.lastElement() != '\'') { // 单引号外出现ASCII可见字符
                errorFlg = 3;
                break;
            }
            left.append(expression.charAt(i));
        }

        String leftStr = left.toString().trim();
        if (leftStr.endsWith(")")) {
            leftStr = leftStr.substring(0, leftStr.length() - 1).trim();
        }
        if (leftStr.startsWith("'")) {
            leftStr = leftStr.substring(1);
        }
        if (leftStr.endsWith("'")) {
            leftStr = leftStr.substring(0, leftStr.length() - 1);
        }
        // Rejects the expression when an error code is set, when no equals sign was found (i
        // equals the length), or when the equals sign is the last character. value()=1 still
        // passes and returns an empty left side.
        if (errorFlg > 0 || i >= expression.length() - 1) {
            throw new RuntimeException(
                    ResManager.loadResFormat("解析表达式失败：%1，表达式等号左边应符合：value('a,b,...,c')或者 v('a,b,...,c')且a、b、c均不能含有单引号(')", "LambdaParser_1", "epm-eb-common", expression));
        }
        String right = expression.substring(i + 1);
        return Pair.of(leftStr, right.trim());
    }
}
