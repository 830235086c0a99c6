package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class AndOper {
}
