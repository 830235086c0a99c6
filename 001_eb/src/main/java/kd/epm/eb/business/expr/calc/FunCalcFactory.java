package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.face.IExpress;

public class FunCalcFactory {

    public static FunCalcFactory getInstance() {
        // GAP: body to write
        return null;
    }

    public FunCalc getFunCalc(String funName, IExpress[] args) {
        // GAP: body to write
        return null;
    }
}
