/*
 * Replaces a null first element of a row with BigDecimal zero and leaves every other element
 * alone; getInstance hands out one shared, stateless instance.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.math.BigDecimal;

public class FillDefaultValueConverter implements ValueConverter{
    private static final FillDefaultValueConverter instance = new FillDefaultValueConverter();

    public static FillDefaultValueConverter getInstance() {
        return instance;
    }

    @Override
    public Object[] convert(Object[] values) {
        if (values[0] == null) {
            values[0] = BigDecimal.ZERO;
        }
        return values;
    }
}
