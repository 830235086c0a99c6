/*
 * Converts sheet text to an int on import.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * Column for an integer field.
 */
public class NumberCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        val = checkString(val);
        if (val == null || ((String) val).isEmpty()) {
            return null;
        }
        try {
            // intValueExact rejects fractions and values outside int range, so "3.0" gives 3, but
            // "3.5" and "3000000000" are both reported as not an integer.
            return new BigDecimal((String) val).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throwError(ResManager.loadKDString("请填写整数", "NumberCol_1", "epm-eb-business"));
            return null;
        }
    }
}
