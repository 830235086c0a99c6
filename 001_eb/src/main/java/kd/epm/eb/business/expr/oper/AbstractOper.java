package kd.epm.eb.business.expr.oper;

public class AbstractOper {
}
