package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import java.math.BigInteger;

public class IntPtg {

    public BigInteger getValue() {
        // GAP: body to write
        return null;
    }
}
