/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.formula.excel;

/** An operation of two operands: + - * / . */
public class BinaryExpr extends Expr {

    private final char op;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(char op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public char getOp() {
        return op;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public String toString() {
        return "(" + left + op + right + ")";
    }
}
