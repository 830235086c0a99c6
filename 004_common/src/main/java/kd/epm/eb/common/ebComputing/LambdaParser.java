/*
 * Splits an assignment expression into a Pair of its left and right text, after trimming.
 * Expressions starting with value( or v( take the text inside one quoted pair within the
 * parentheses as the left side; any other expression needs an identifier before the first '='.
 * Malformed input throws a RuntimeException with a localized message.
 */
package kd.epm.eb.common.ebComputing;

import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.tuple.Pair;

public class LambdaParser {

    public static Pair<String, String> parseExpression(String expression) {

        String value = expression.trim();
        if (startCheck(value, "value(") || startCheck(value, "v(")) {
            //value('()='())...)
            //v('()='())...)
            return valueParse(value);
        } else {
            //name = value()... ...
            return stringParse(value);
        }
    }

    /**
     * Walks startString and data in step; a data character at or below 0x20 is stepped over in
     * place of the current pattern character. Returns false when data runs out or a character
     * differs.
     */
    private static boolean startCheck(String data, String startString) {

        int i = 0;

        for (char c : startString.toCharArray()) {

            if (i >= data.length()) {
                return false;
            }

            if (data.charAt(i) <= 0x20) {
                i++;
                continue;
            }

            if (c != data.charAt(i)) {
                return false;
            } else {
                i++;
            }

        }

        return true;
    }

    private static Pair<String, String> stringParse(String expression) {

        StringBuilder left = new StringBuilder();

        // The expression must be non-empty and start with a letter or underscore.
        char temp = expression.charAt(0);

        if (temp >= 'a' && temp <= 'z' || temp >= 'A' && temp <= 'Z' || temp == '_') {
            left.append(expression.charAt(0));
        } else {
            throw new RuntimeException(ResManager.loadResFormat("表达式：%1，等号的左边字符应符合要求：[_a-zA-Z][_a-zA-Z0-9]*?", "LambdaParser_0", "epm-eb-common", new Object[]{expression}));
        }

        int i = 1;
        // Stops at the first '='; before it only letters, digits and underscores are allowed, so a
        // space before '=' throws. "x1=v(a)" gives ("x1", "v(a)").
        for (i = 1; i < expression.length(); i++) {

            temp = expression.charAt(i);
            if (temp == '=') {
                break;
            }

            if (temp >= 'a' && temp <= 'z'
                    || temp >= 'A' && temp <= 'Z'
                    || temp >= '0' && temp <= '9' || temp == '_') {
                left.append(expression.charAt(i));
            } else {
                throw new RuntimeException(ResManager.loadResFormat("表达式：%1，等号的左边字符应符合要求：[_a-zA-Z][_a-zA-Z0-9]*?", "LambdaParser_0", "epm-eb-common", new Object[]{expression}));
            }
        }

        // The expression must contain '=', otherwise i equals the length and substring fails.
        String right = expression.substring(i + 1);
        String leftStr = left.toString().trim();

        return Pair.of(leftStr, right.trim());
    }


    /**
     * Skips past the first '(' and pushes it, then scans while tracking parentheses and quotes on
     * a stack. Trace "v('a,b')=x": the quote is pushed, a,b are accepted inside it, the second
     * quote pops it, ')' pops '(', then '=' on the empty stack ends the scan. The collected
     * "'a,b')" is trimmed to "a,b" and the right side is "x".
     */
    private static Pair<String, String> valueParse(String expression) {

        int i = 0;

        StringBuilder builder = new StringBuilder();
        Stack<Character> stack = new Stack<>();

        for (; i < expression.length(); i++) {
            char temp = expression.charAt(i);
            if (temp == '(') {
                stack.push(expression.charAt(i));
                i++;
                break;
            }
        }

        // Starts at -1 and rises by one per closed quote, so the loop allows exactly one quoted
        // pair; 2, 3 and 4 mark a stray ')', an unquoted printable character and text after the
        // closing parenthesis.
        int errorFlg = -1;

        for (; i < expression.length() && errorFlg <= 0; i++) {

            char temp = expression.charAt(i);
            if (stack.empty()) {

                //正常情况，单入单出
                if (temp == '=') {
                    break;
                }

                //除了空白字符以外皆为非法字符
                if (temp >= 0x21 && temp <= 0x7e) {
                    errorFlg = 4;
                    break;
                }
            }

            if (temp == '\'') {

                if (stack.lastElement() == expression.charAt(i)) {
                    stack.pop();//取消栈顶的那个左引号
                    errorFlg++;
                } else {
                    stack.push(expression.charAt(i));//压入右边的那个左引号
                }
            } else if (temp == ')') {

                if (stack.lastElement() == '(') {
                    stack.pop();//取消栈顶的那个左小括号
                } else if (stack.lastElement() != '\'') {
                    errorFlg = 2;
                    break;//出错，退出循环
                }
            } else if (temp >= 0x21 && temp <= 0x7e) {

                if (stack.lastElement() != '\'') {
                    errorFlg = 3;
                    break;//出错，退出循环
                }
            }

            builder.append(expression.charAt(i));
        }

        String left = builder.toString();

        left = left.trim();
        if (left.endsWith(")")) {
            left = left.substring(0, left.length() - 1).trim();
        }

        if (left.startsWith("'")) {
            left = left.substring(1);
        }

        if (left.endsWith("'")) {
            left = left.substring(0, left.length() - 1);
        }

        // Succeeds only with no error flag and at least one character after '='.
        if (errorFlg <= 0 && i < expression.length() - 1) {
            String right = expression.substring(i + 1);
            return Pair.of(left, right.trim());
        } else {

            throw new RuntimeException(ResManager.loadResFormat("解析表达式失败：%1，表达式等号左边应符合：value('a,b,...,c')或者 v('a,b,...,c')且a、b、c均不能含有单引号(')", "LambdaParser_1", "epm-eb-common", new Object[]{expression}));
        }
    }
}
