/*
 * Static comparison helpers for rule values: equality, like with a leading or trailing percent
 * sign, ordering tests and a null test. The ordering tests compare any two Numbers as doubles,
 * strings with the default-locale Collator, and other values through Comparable only when one
 * class is assignable from the other. Those ordering tests throw KDBizException on a null side or
 * on unrelated classes, while equalObj and like return false in such cases. greaterEqual and
 * lessEqual combine the strict test with equalObj and a double equality check.
 */
package kd.epm.eb.common.utils.obj;

import java.math.BigDecimal;
import java.text.Collator;

import kd.bos.exception.KDBizException;

/**
 * 对象比较脚本
 *
 */
public class ObjectMatcher {

    /**
     * 比较对象等于
     *
     * @param src 比较值
     * @param dist 比较值
     * @return true = 等于，false = 不等于
     */
    public static boolean equalObj(Object src, Object dist) {
        // Same reference, including both null, counts as equal.
        if (src == dist) {
            return true;
        }
        if (src == null || dist == null) {
            return false;
        }
        boolean check = false;
        if (src instanceof BigDecimal && dist instanceof BigDecimal) {
            BigDecimal _srcNumber = (BigDecimal) src;
            BigDecimal _distNumber = (BigDecimal) dist;
            // compareTo ignores scale, so 1.0 and 1.00 are equal here although BigDecimal.equals
            // would call them different.
            check = (_srcNumber.compareTo(_distNumber) == 0);
        } else if (src instanceof Integer && dist instanceof Integer) {
            Integer _srcInteger = (Integer) src;
            Integer _distInteger = (Integer) dist;
            check = (_srcInteger.compareTo(_distInteger) == 0);
        } else if (src instanceof String && dist instanceof String) {
            String _srcString = (String) src;
            String _distString = (String) dist;
            check = (_srcString.equals(_distString));
        } else if (src instanceof Boolean && dist instanceof Boolean) {
            Boolean _srcBoolean = (Boolean) src;
            Boolean _distBoolean = (Boolean) dist;
            check = (_srcBoolean.equals(_distBoolean));
        } else if (src instanceof Comparable
                && src.getClass().isAssignableFrom(dist.getClass())) {
            // Mixed classes arrive here; these two branches apply only when one class is the same
            // as or a supertype of the other, so Integer 1 against Long 1 matches neither and
            // returns false.
            check = ((Comparable) src).compareTo(dist) == 0;
        } else if (dist instanceof Comparable
                && dist.getClass().isAssignableFrom(src.getClass())) {
            // Mirror case for when dist is the supertype, or src is not Comparable.
            check = ((Comparable) dist).compareTo(src) == 0;
        }
        return check;
    }

    /**
     * 比较对象相似
     *
     * @param value 比较值
     * @param ruleValue 比较规则
     * @return true = 等于，false = 不等于
     */
    public static boolean like(Object value, Object ruleValue) {
        if (value == null || ruleValue == null) {
            return false;
        }
        boolean check = false;
        // Non-string operands always give false.
        if (value instanceof String && ruleValue instanceof String) {
            String _value = (String) value;
            String _ruleValue = (String) ruleValue;
            // 百分号在首或尾的模糊比较
            if (_ruleValue.indexOf("%") >= 0
                    && (!(_ruleValue.startsWith("%") && _ruleValue.endsWith("%")))) {
                // Rule "%123" matches values ending in "123" and "AB%" matches values starting
                // with "AB"; a rule whose percent sign is only inside, such as "A%B", enters this
                // branch but neither inner test, so check stays false.
                if (_ruleValue.startsWith("%") && !_ruleValue.endsWith("%")) {
                    check = _value.endsWith(getValOfLike(_ruleValue));
                } else if (!_ruleValue.startsWith("%") && _ruleValue.endsWith("%")) {
                    check = _value.startsWith(getValOfLike(_ruleValue));
                }
            } else {
                // 包含比较
                check = _value.indexOf(getValOfLike(_ruleValue)) > -1;
            }
        }
        return check;
    }

    /**
     * 模糊比较Value值取值
     *
     * @param val 规则比较
     * @return 模糊比较Value值
     */
    public static String getValOfLike(String val) {
        // Strips only one leading and one trailing percent sign, e.g. "%%a%" becomes "%a"; a null
        // argument throws NullPointerException.
        if (val.startsWith("%")) {
            val = val.substring(1);
        }
        if (val.endsWith("%")) {
            val = val.substring(0, val.length() - 1);
        }
        return val;
    }

    /**
     * 比较对象大于
     *
     * @param value 比较值
     * @param ruleValue 比较规则
     * @return true = 大于，false = 不大于
     * @throws KDBizException
     */
    public static boolean greaterThan(Object value, Object ruleValue) throws KDBizException {
        if (value == null) {
            throw new KDBizException("value is null");
        }

        if (ruleValue == null) {
            throw new KDBizException("ruleValue is null");
        }
        boolean check = false;
        if (value instanceof Number && ruleValue instanceof Number) {
            Number _value = (Number) value;
            Number _ruleValue = (Number) ruleValue;
            // Any two Number types meet here, e.g. Integer 2 against BigDecimal 1.5 compares 2.0
            // with 1.5 and returns true.
            check = (_value.doubleValue() > _ruleValue.doubleValue());
        } else if (value instanceof String && ruleValue instanceof String) {
            String _valueStr = (String) value;
            String _ruleValueStr = (String) ruleValue;
            // Order follows the default-locale Collator, not the character codes String.compareTo
            // uses.
            check = Collator.getInstance().compare(_valueStr, _ruleValueStr) > 0;
        } else if (value instanceof Comparable
                && value.getClass().isAssignableFrom(ruleValue.getClass())) {
            check = ((Comparable) value).compareTo(ruleValue) > 0;
        } else if (ruleValue instanceof Comparable
                && ruleValue.getClass().isAssignableFrom(value.getClass())) {
            // Reversed call: ruleValue.compareTo(value) below zero means value is the larger one.
            check = ((Comparable) ruleValue).compareTo(value) < 0;
        } else {
            // Reached for unrelated classes such as a String against a Number.
            throw new KDBizException("greaterThan, left class is : '" + value.getClass().getName()
                    + ", right class is : '" + ruleValue.getClass().getName() + "'");
        }
        return check;
    }

    /**
     * 比较对象大于等于
     *
     * @param value 比较值
     * @param ruleValue 比较规则
     * @return true = 大于等于，false = 不大于等于
     * @throws KDBizException
     */
    public static boolean greaterEqual(Object value, Object ruleValue) throws KDBizException {
        // A null on either side throws from greaterThan before equalObj runs. The last clause
        // covers mixed Number types such as Integer 1 and Long 1, which equalObj calls unequal and
        // greaterThan not greater.
        return ObjectMatcher.greaterThan(value, ruleValue) || ObjectMatcher.equalObj(value, ruleValue)
                || (value instanceof Number && ruleValue instanceof Number
                        && ((Number) value).doubleValue() == ((Number) ruleValue).doubleValue());
    }

    /**
     * 比较对象小于
     *
     * @param value 比较值
     * @param ruleValue 比较规则
     * @return true = 小于，false = 不小于
     * @throws KDBizException
     */
    public static boolean lessThan(Object value, Object ruleValue) throws KDBizException {
        if (value == null) {
            throw new KDBizException("value is null");
        }
        if (ruleValue == null) {
            throw new KDBizException("ruleValue is null");
        }
        boolean check = false;
        if (value instanceof Number && ruleValue instanceof Number) {
            Number _value = (Number) value;
            Number _ruleValue = (Number) ruleValue;
            // Same double conversion as greaterThan, e.g. Long 3 against Double 3.5 gives true.
            check = (_value.doubleValue() < _ruleValue.doubleValue());
        } else if (value instanceof String && ruleValue instanceof String) {
            String _valueStr = (String) value;
            String _ruleValueStr = (String) ruleValue;
            check = Collator.getInstance().compare(_valueStr, _ruleValueStr) < 0;
        } else if (value instanceof Comparable
                && value.getClass().isAssignableFrom(ruleValue.getClass())) {
            check = ((Comparable) value).compareTo(ruleValue) < 0;
        } else if (ruleValue instanceof Comparable
                && ruleValue.getClass().isAssignableFrom(value.getClass())) {
            // Reversed call: ruleValue.compareTo(value) above zero means value is the smaller one.
            check = ((Comparable) ruleValue).compareTo(value) > 0;
        } else {
            throw new KDBizException("lessThan, left class is : '"
                    + value.getClass().getName() + ", right class is : '"
                    + ruleValue.getClass().getName() + "'");
        }
        return check;
    }

    /**
     * 比较对象小于等于
     *
     * @param value 比较值
     * @param ruleValue 比较规则
     * @return true = 小于等于，false = 不小于等于
     * @throws KDBizException
     */
    public static boolean lessEqual(Object value, Object ruleValue) throws KDBizException {
        // Same composition as greaterEqual: strict test, then equalObj, then double equality for
        // mixed Number types; nulls throw.
        return ObjectMatcher.lessThan(value, ruleValue) || ObjectMatcher.equalObj(value, ruleValue)
                || (value instanceof Number && ruleValue instanceof Number
                        && ((Number) value).doubleValue() == ((Number) ruleValue).doubleValue());
    }

    /**
     * 比较对象为空
     *
     * @param value 比较值
     * @return true = 为空，false = 不为空
     */
    public static boolean isNull(Object value) {
        return value == null;
    }
}
