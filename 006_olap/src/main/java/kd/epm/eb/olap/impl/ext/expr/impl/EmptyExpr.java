package kd.epm.eb.olap.impl.ext.expr.impl;

public class EmptyExpr {
}
