package kd.epm.eb.business.expr.exprproxy;

public class FunctionExprProxy {

    public static Object getFunctionName() {
        // GAP: body to write
        return null;
    }
}
