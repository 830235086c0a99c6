/*
 * Static numeric helpers: a signed-digit test, BigDecimal conversion that returns null instead of
 * throwing, conversion of a zero-based index to letters, a range check against fixed bounds, and a
 * deep copy of a 2-D int array.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数值处理的常用方法定义类
 *
 *
 */
public final class NumberUtils {

    /**
     * These bounds are inclusive in checkValue.
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");
    private static final BigDecimal MIN_VALUE = new BigDecimal("-9999999999999");




    /**
     * 判断是否是数值
     *
     * @param number 可能会是数值的数据串
     * @return 如果为数值则true,否则false
     */
    public static boolean isNumber(String number) {
        // Only the first character may be '-', so "-12" and "007" pass, "1.5" and "+1" fail, and a
        // lone "-" passes. Character.isDigit also accepts non-ASCII digits.
        if (number == null || number.length() == 0) {
            return false;
        }
        boolean re = true;
        int length = number.length();
        char ch;
        for (int i = 0; i < length && re; i++) {
            ch = number.charAt(i);
            if (i == 0) {
                if (ch != '-' && !Character.isDigit(ch)) {
                    re = false;
                }
            } else if (!Character.isDigit(ch)) {
                re = false;
            }
        }
        return re;
    }

    /**
     * Unparsable text such as "12a" gives null, and "1e3" gives 1E+3.
     */
    public static BigDecimal toDecimal(String number) {
        if (number == null) {
            return null;
        }
        BigDecimal value = null;
        try {
            value = new BigDecimal(number);
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * A BigDecimal is returned as the same instance. Other types go through their text, so a
     * Double 0.1 becomes exactly 0.1, and NaN fails and gives null.
     */
    public static BigDecimal toDecimal(Number number) {
        if (number == null) {
            return null;
        }
        BigDecimal value = null;
        if (number instanceof BigDecimal) {
            value = (BigDecimal) number;
        } else if (number instanceof Long) {
            value = new BigDecimal(Long.toString((Long) number));
        } else if (number instanceof Integer) {
            value = new BigDecimal(Integer.toString((Integer) number));
        } else {
            try {
                value = new BigDecimal(number.toString());
            } catch (Throwable e) {
            }
        }

        return value;
    }

    /**
     * 将阿拉伯数字转换为字母表示的顺序位置字符串。从0开始，<br/>
     * 则0位置表示位A,1位置表示位B。
     *
     * @return 负数返回null
     */
    public static String int2Pos(int intVal) {
        // Uses bijective base 26: the index becomes 1-based, and a remainder of 0 becomes 'Z' with
        // a borrow. 0 gives "A", 25 gives "Z", and 26 gives 27, then 'A' and 'A', so "AA". Letters
        // fill the buffer from its end, and pos marks the start.
        if (intVal < 0) {
            return null;
        }
        intVal = intVal + 1;
        int pos = 0;
        char[] tmp = new char[30];
        for (int i = tmp.length - 1; i >= pos; ) {
            int quotient = intVal / 26;
            int remainder = intVal % 26;
            if (remainder < 1) {
                remainder = 26;
                quotient--;
            }
            tmp[i--] = (char)('A' + remainder - 1);
            if (quotient == 0) {
                pos = i + 1;
                break;
            }
            intVal = quotient;
        }
        return new String(tmp, pos, tmp.length - pos);
    }

    /**
     * compareTo ignores scale, so 9999999999999.00 passes. A null value is ignored.
     */
    public static void checkValue(BigDecimal value) {
        if (value == null) {
            return;
        }
        if (value.compareTo(MAX_VALUE) > 0) {
            throw new KDBizException(ResManager.loadKDString("输入的数值大于最大值，请检查", "NumberUtils_0", "epm-eb-common", new Object[0]));
        }
        if (value.compareTo(MIN_VALUE) < 0) {
            throw new KDBizException(ResManager.loadKDString("输入的数值小于最小值，请检查", "NumberUtils_1", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Each row is replaced by a fresh copy, so edits to the result never reach srcArray. A null
     * row throws NullPointerException.
     */
    public static int[][] getDeepCloneIntArray(int[][] srcArray) {
        int[][] cloneArray = srcArray.clone();
        for (int i = 0; i < srcArray.length; i++) {
            int[] rowIntArray = srcArray[i];
            int[] rowCloneArray = new int[rowIntArray.length];
            System.arraycopy(rowIntArray, 0, rowCloneArray, 0, rowCloneArray.length);
            cloneArray[i] = rowCloneArray;
        }
        return cloneArray;
    }
}
