package kd.epm.eb.olap.impl.execute.impl.expr.expr;

public class RangeMemberSetFun {
}
