package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public class RelativeFun {

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public boolean getFunKey() {
        // GAP: body to write
        return false;
    }

    public IExpress getSetExpr() {
        // GAP: body to write
        return null;
    }
}
