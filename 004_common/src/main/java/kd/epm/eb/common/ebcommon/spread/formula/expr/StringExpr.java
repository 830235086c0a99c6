package kd.epm.eb.common.ebcommon.spread.formula.expr;

public class StringExpr {

    public StringExpr() {
        // GAP: body to write
    }

    public StringExpr(Object value) {
        // GAP: body to write
    }
}
