/*
 * Parses an arithmetic formula of numbers, ["…"] variables, + - * / and parentheses into a tree of
 * Iexpression nodes. parse seeds the operator stack with the '#' sentinel. toNBL then walks the
 * characters and leaves the operand stack in postfix order, with operator characters mixed among
 * expression objects. toExpression rebuilds the tree by popping from the top. addItem and
 * comparePriority decide when a stacked operator moves to the operand stack, and every syntax
 * problem raises the same localized format error.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;

public class ExpressionParseHelper {

    /**
     * An empty string passes every check and leaves nothing on the operand stack, so the result is
     * null. The variable list that toNBL returns is dropped here.
     */
    public static Iexpression parse(String exprStr) throws Exception {
        Stack<Character> operators = new Stack<>();
        // The '#' sentinel marks the bottom of the operator stack. The pop loops in addItem stop
        // on it, and the final drain in toNBL leaves it in place.
        operators.push('#');
        Stack<Object> operand = new Stack<>();
        toNBL(exprStr, operators, operand);
        Iexpression expression=toExpression(operand);
        return expression;
    }

    /**
     * Pops from the top of the postfix stack, so an operator's right operand is rebuilt before its
     * left one. For "2+3*4" the stack holds 2,3,4,*,+: '+' is popped, its right side takes '*'
     * with 4 and 3, and its left side takes 2.
     */
    private static Iexpression toExpression(Stack<Object> operand) {
        if (operand.isEmpty()) {
            return null;
        }
        Object item = operand.pop();

        if (item instanceof Character) {
            Iexpression rightExpr = toExpression(operand);
            Iexpression leftExpr = toExpression(operand);
            Iexpression iexpression;
            if (item.equals('+')) {
                iexpression = new AddingExpression(leftExpr, rightExpr);
            } else if (item.equals('-')) {
                iexpression = new SubExpresstion(leftExpr, rightExpr);
            } else if (item.equals('*')) {
                iexpression = new MultExpresstion(leftExpr, rightExpr);
            } else {
                // Only the four operator characters ever reach the operand stack, so this branch
                // is reached only for '/'.
                iexpression = new DivExpression(leftExpr, rightExpr);
            }
            return iexpression;
        }
       // Anything that is not a Character was pushed by toNBL as a NumberExpression or a
       // VariateExpression.
       return  (Iexpression)item;

    }

    /**
     * This is a shunting-yard pass. Numbers and ["…"] variables go to the operand stack. Operators
     * wait on the operator stack until precedence or a ')' releases them. lastItem rejects an
     * operand or '(' that follows an operand or ')', an operator or ')' at the start, and an
     * operator or ')' right after an operator or '('. The list returned holds the variable names
     * in the order they appear.
     */
    public static List<String> toNBL(String exprStr, Stack<Character> operators, Stack<Object> operand) throws Exception {

        List<String> formulaItems = new ArrayList<>();
        char[] chars=exprStr.toCharArray();

        StringBuffer sb=new StringBuffer();

        // lastItem is null before the first token, a Character after a bracket or operator, and an
        // Iexpression after a number or variable.
        Object lastItem=null;
        for (int i = 0; i < chars.length; i++) {

            char c = chars[i];
           if (c == '(') {
                if(lastItem instanceof  Iexpression || (lastItem!=null && lastItem.equals(')'))){
                    throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
                }
               addItem(operators, operand, c);
                lastItem=c;
            } else if (is4Opera(c)) {
                if(lastItem==null || !(lastItem  instanceof Iexpression ||  lastItem.equals(')'))){
                    throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
                }
                addItem(operators, operand, c);
                lastItem=c;
            } else if (c == ')') {
                // A ')' must directly follow an operand or another ')'.
                if(lastItem==null || !(lastItem  instanceof Iexpression ||  lastItem.equals(')'))) {
                    throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
                }
                addItem(operators, operand, c);
                lastItem=c;
            } else if (isNumber(i, chars)) {
                if(lastItem instanceof  Iexpression || (lastItem!=null && lastItem.equals(')'))){
                    throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
                }
                // selectNumber returns the index of the last character it consumed, so the loop's
                // i++ moves on to the next unread character.
                i = selectNumber(sb,i,chars);
                NumberExpression numberExpression = new NumberExpression(new BigDecimal( sb.toString()));
                operand.add(numberExpression);
                lastItem=numberExpression;
            } else if (isVar(i, chars)) {
                // The variable text is read before the order check, so an unterminated ["… throws
                // from selectVar. Afterwards i sits on the closing ].
                i = selectVar(sb,i,chars);
                if(lastItem instanceof  Iexpression || (lastItem!=null && lastItem.equals(')'))){
                    throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
                }
                formulaItems.add(sb.toString());
                VariateExpression variateExpression = new VariateExpression( sb.toString());
                operand.add(variateExpression);
                lastItem=variateExpression;
            }else{
                // Any other character, including a space or a letter outside ["…"], is rejected.
                throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
            }
        }

        // A trailing operator, as in "2+", is caught here; a trailing '(' is caught by the drain
        // below.
        if(lastItem instanceof  Character && is4Opera((Character)lastItem)){
            throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
        }

        // Moves leftover operators onto the operand stack from the top down, keeping the sentinel.
        // An unmatched '(' is the only non-operator that can remain, so "(2+3" fails here.
        while (operators.size() > 1) {
            char op = operators.pop().charValue();
           if(!is4Opera(op)){
               throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
            }
            operand.push(op);
        }

        return formulaItems;
    }

    /**
     * Applies the stack rule for one character: '(' is stacked, ')' releases operators down to its
     * matching '(' and discards both, and an operator first releases the stacked operators that
     * comparePriority says must run before it.
     */
    private static void addItem(Stack<Character> operators, Stack<Object> operand, Character item) throws Exception {
        Character op;
        if (item.charValue() == '(') {
            operators.push(item);
        } else if (item.charValue() == ')') {
            boolean find=false;
            while (true) {
                op = operators.pop();
                // Reaching '#' means no '(' is open; the sentinel is restored before the error is
                // thrown.
                if (isEnd(op)) {
                    operators.push(op);
                    break;
                }
                if (op.charValue() == '(') {
                    //找到与之匹配的左括号，结束
                    find=true;
                    break;
                }
                operand.push(op);
            }
            if(!find){
                throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
            }
        } else {
            // For "2*3+4" the '*' is popped and emitted before '+' is stacked. For "2+3*4",
            // comparePriority('+','*') is false, so the loop stops with '+' in hand.
            while (true) {
                op = operators.pop();
                if (isEnd(op)) {
                    break;
                }
                if (comparePriority(op, item)) {
                    operand.push(op);
                } else {
                    break;
                }
            }
            // The element that ended the loop (the sentinel, a '(' or a lower-priority operator)
            // was already popped and must go back beneath the new operator.
            operators.push(op);
            operators.push(item);
        }
    }

    private static boolean isEnd(char c) {
        return c == '#';
    }

    /**
     * A stacked * or / is emitted ahead of any new operator, a stacked + or - ahead of a new + or -,
     * so equal operators go left to right: "5-3-1" builds (5-3)-1 and gives 1.
     */
    private static boolean comparePriority(Character c1, Character c2) {
        // A '(' on the stack matches neither branch, so released operators never pass an open
        // bracket.
        boolean result = false;
        if (c1.charValue() == '*' || c1.charValue() == '/') {
            if (is4Opera(c2)) {
                result = true;
            }
        } else if ((c1.charValue() == '+' || c1.charValue() == '-') && (c2.charValue() == '+' || c2.charValue() == '-')) {
            result = true;
        }
        return result;
    }

    private static boolean is4Opera(char c) {
        return  c == '+' || c == '-' || c == '*' || c == '/';
    }

    private static boolean isNumber(int index,char[] chars) {
        if ((chars[index] == '0' && index + 1<chars.length && chars[index + 1] == '.')
                || (chars[index] > '0' && chars[index] < ('9' + 1))) {
            return true;
        }
        return false;
    }

    private static int selectNumber(StringBuffer sb,int index,char[] chars) throws Exception {
        char c;
        sb.setLength(0);
        for (; index < chars.length; index++) {
            c = chars[index];
            // Scanning stops at the first character that is neither a digit nor '.'. For "12+3" at
            // index 0 it collects "12" and returns index 1.
            if ((c >= '0' && c < ('9' + 1)) || c == '.') {
                sb.append(c);
            } else {
                break;
            }
        }

        // A number ending in '.', such as "3.", is rejected.
        if(sb.length()>0&&sb.charAt(sb.length()-1)=='.'){
            throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
        }
        index--;

        return index;
    }

    private static boolean isVar(int index,char[] chars) {
        // A variable opens with a [ directly followed by a double quote.
        if ((chars[index] == '[' && index + 1<chars.length && chars[index + 1] == '"')){
            return true;
        }
        return false;
    }

    private static  int selectVar(StringBuffer sb,int index,char[] chars) throws Exception {
        char c;
        boolean matchEnd=false;
        sb.setLength(0);
        // Scanning starts after the opening [" pair and ends at the first "] pair. A quote not
        // followed by ] stays part of the name. For ["ab"] at index 0 the name is ab and the
        // returned index is 5, the closing ].
        for (int i = index + 2; i < chars.length; i++) {
            c = chars[i];
            if ( c == '"'&& i + 1<chars.length ) {
                if(chars[i+1]==']'){
                    matchEnd=true;
                    index = i + 1;
                    break;
                }
            }
            sb.append(c);
        }

        // Without a closing "] pair the rest of the string is consumed and then rejected.
        if (!matchEnd) {
            throw new Exception(ResManager.loadKDString("格式错误", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
        }

        return index;
    }
}
