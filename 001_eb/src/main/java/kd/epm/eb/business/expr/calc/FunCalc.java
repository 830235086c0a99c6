package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

public class FunCalc {

    public FunCalc() {
        // GAP: body to write
    }

    public FunCalc(String value, String value2, Object value3, Type[] types) {
        // GAP: body to write
    }

    public FunCalc(String value, String value2, Object value3, Type[] types, boolean[] values) {
        // GAP: body to write
    }

    public Object calc(Evaluator evaluator, IExpress[] args) {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
