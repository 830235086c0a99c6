package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import java.math.BigDecimal;

public class NumberPtg {

    public BigDecimal getValue() {
        // GAP: body to write
        return null;
    }
}
