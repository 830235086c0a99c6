package kd.epm.eb.ebBusiness.sql.util;

import java.math.BigDecimal;
import java.util.Date;

public class TypeConversionUtils {

    public static String objToString(Object obj) {
        // GAP: body to write
        return null;
    }

    public static Date objToDate(Object value) {
        // GAP: body to write
        return null;
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        // GAP: body to write
        return null;
    }

    public static int objToInt(Object obj) {
        // GAP: body to write
        return 0;
    }
}
