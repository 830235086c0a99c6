/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

/**
 * Excel-like formulas of numbers, names, + - * /, parentheses and function calls: parsed into a tree; a tree of
 * numbers, names and operations computes from the variables (an empty variable counts 0). A function is parsed
 * but not computed here.
 */
public class FormulaEngine {

    public static Expr parseFormula(String expr) {
        if (expr == null) {
            throw new FormulaException("no formula");
        }
        Parser p = new Parser(expr);
        Expr e = p.sum();
        p.skip();
        if (p.pos < expr.length()) {
            throw new FormulaException("unexpected '" + expr.charAt(p.pos) + "' in " + expr);
        }
        return e;
    }

    public static Object execExcelFormula(Expr expression, Map variableMap) {
        if (expression instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) expression;
            BigDecimal l = (BigDecimal) execExcelFormula(b.getLeft(), variableMap);
            BigDecimal r = (BigDecimal) execExcelFormula(b.getRight(), variableMap);
            switch (b.getOp()) {
                case '+':
                    return l.add(r);
                case '-':
                    return l.subtract(r);
                case '*':
                    return l.multiply(r);
                default:
                    return l.divide(r, MathContext.DECIMAL128);
            }
        }
        if (expression instanceof CompoundId) {
            String name = expression.toString();
            if (variableMap == null || !variableMap.containsKey(name)) {
                throw new FormulaException("unknown name " + name);
            }
            Object v = variableMap.get(name);
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
        }
        if (expression instanceof Num) {
            return ((Num) expression).value;
        }
        throw new FormulaException("cannot compute " + expression);
    }

    private static class Num extends Expr {
        final BigDecimal value;

        Num(BigDecimal value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value.toPlainString();
        }
    }

    private static class Call extends Expr {
        final String name;
        final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        Expr sum() {
            Expr e = product();
            while (true) {
                if (eat('+')) {
                    e = new BinaryExpr('+', e, product());
                } else if (eat('-')) {
                    e = new BinaryExpr('-', e, product());
                } else {
                    return e;
                }
            }
        }

        Expr product() {
            Expr e = unary();
            while (true) {
                if (eat('*')) {
                    e = new BinaryExpr('*', e, unary());
                } else if (eat('/')) {
                    e = new BinaryExpr('/', e, unary());
                } else {
                    return e;
                }
            }
        }

        Expr unary() {
            if (eat('-')) {
                return new BinaryExpr('-', new Num(BigDecimal.ZERO), unary());
            }
            if (eat('+')) {
                return unary();
            }
            if (eat('(')) {
                Expr e = sum();
                if (!eat(')')) {
                    throw new FormulaException("')' expected in " + s);
                }
                return e;
            }
            skip();
            int start = pos;
            if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new Num(new BigDecimal(s.substring(start, pos)));
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new FormulaException("operand expected at " + pos + " in " + s);
            }
            String name = s.substring(start, pos);
            if (!eat('(')) {
                return new CompoundId(name);
            }
            List<Expr> args = new ArrayList<>();
            if (!eat(')')) {
                do {
                    args.add(sum());
                } while (eat(','));
                if (!eat(')')) {
                    throw new FormulaException("')' expected in " + s);
                }
            }
            return new Call(name, args);
        }
    }
}
