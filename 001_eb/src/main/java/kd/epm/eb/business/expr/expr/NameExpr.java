package kd.epm.eb.business.expr.expr;

public class NameExpr {
}
