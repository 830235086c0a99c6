/*
 * Parses sheet text into a BigDecimal on import and writes BigDecimal values as plain strings on
 * export.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * Column for a decimal field; it is exported as plain text without exponent.
 */
public class DecimalCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        val = checkString(val);
        if (val == null || ((String) val).isEmpty()) {
            return null;
        }
        try {
            // Text must be a literal that BigDecimal accepts, such as "1.5" or "1E3"; anything
            // else is reported as not a number.
            return new BigDecimal((String) val);
        } catch (NumberFormatException e) {
            throwError(ResManager.loadKDString("请填写数值", "DecimalCol_1", "epm-eb-business"));
            return null;
        }
    }

    @Override
    protected Object getVal2Show(Object val) {
        if (val instanceof BigDecimal) {
            // toPlainString drops the exponent, so 1E+3 shows as 1000.
            return ((BigDecimal) val).toPlainString();
        }
        return super.getVal2Show(val);
    }
}
