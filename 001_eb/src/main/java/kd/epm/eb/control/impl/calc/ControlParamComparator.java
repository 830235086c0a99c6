/*
 * Orders control params by the sign of their amount only: negative amounts first, then zero, null
 * amounts and null params, then positive ones, with equal signs comparing equal.
 */
package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.epm.eb.control.face.IControlParam;

public class  ControlParamComparator implements Comparator<IControlParam> {
    @Override
    public int compare(IControlParam o1, IControlParam o2) {
        int value1 = o1 != null && o1.getAmount() != null ? o1.getAmount().compareTo(BigDecimal.ZERO) : 0;
        int value2 = o2 != null && o2.getAmount() != null ? o2.getAmount().compareTo(BigDecimal.ZERO) : 0;
        return Integer.compare(value1, value2);
    }
}
