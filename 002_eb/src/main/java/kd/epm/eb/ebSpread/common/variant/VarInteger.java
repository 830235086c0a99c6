/*
 * Implements the binary operators for a Variant whose left operand holds an int, dispatching on
 * the right operand's type code from getVt and writing into result. Char, boolean, date and code
 * 13 operands go to Util overloads with the int. BigInteger operands are combined exactly as
 * BigInteger (tagged 9). BigDecimal and string operands use exact BigDecimal arithmetic (tagged
 * 10) in add, subtract and multiply, and BigInteger bit operations in and, or and xor. Code 15
 * recurses through left with the wrapped Variant, and other codes below 512 reach ExprErr.goError.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * “整型” 变体操作类
 */
class VarInteger extends VarBase {

    /**
     * @see VarBase#add
     */
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // The cast requires left to hold an Integer; a Long or Short stored there throws
        // ClassCastException.
        int leftval = (int) left.getValue();
        // Codes of 512 and above skip the switch, and result is not written by this method.
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // A code 0 operand makes result a copy of left, so 7 plus it stays 7.
                    result.setVariant(left);
                    break;
                }
                case 7:
                    // The char widens to its code unit: 1 plus 'A' passes 1 and 65 to Util.add.
                    Util.add(leftval, (char) right.getValue(), result);
                    break;
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.add(leftval, rightval, result);
                    break;
                }
                case 9:
                    // The int is lifted with BigInteger.valueOf, so 2147483647 plus BigInteger 1
                    // gives 2147483648 instead of wrapping to a negative int.
                    result.setObject(((BigInteger) right.getValue()).add(BigInteger.valueOf(leftval)),
                            9);
                    break;
                case 10:
                    // BigDecimal.valueOf(long) has scale 0, so 7 plus 0.25 gives exactly 7.25,
                    // tagged 10.
                    result.setObject(((BigDecimal) right.getValue()).add(BigDecimal.valueOf((long) leftval)),
                            10);
                    break;
                case 11:
                    // The string is parsed as a decimal; unparsable text throws
                    // NumberFormatException rather than the ExprErr error.
                    result.setObject(new BigDecimal((String) right.getValue()).add(BigDecimal.valueOf((long) leftval)),
                            10);
                    break;
                case 12:
                    // The date contributes its millisecond count since the epoch as a long.
                    Util.add(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    // Code 13 operands are read with longValue(), so Util.add receives an int and
                    // a long.
                    Util.add(leftval, right.longValue(), result);
                    break;
                case 15:
                    // The wrapped Variant is unwrapped and add is dispatched again from left.
                    left.add((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#subtract
     */
    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // Code 0 in subtract likewise passes left through unchanged.
                    result.setVariant(left);
                    break;
                }
                case 7: {
                    Util.subtract(leftval, (char) right.getValue(), result);
                    break;
                }
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.subtract(leftval, rightval, result);
                    break;
                }
                case 9:
                    // The int is the receiver here, which keeps the order: 5 minus BigInteger 12
                    // gives -7.
                    result.setObject(BigInteger.valueOf(((Integer) left.getValue()).longValue())
                            .subtract((BigInteger) right.getValue()), 9);
                    break;
                case 10:
                    // 5 minus BigDecimal 0.75 gives 4.25, tagged 10.
                    result.setObject(BigDecimal.valueOf(((Integer) left.getValue()).longValue())
                            .subtract((BigDecimal) right.getValue()), 10);
                    break;
                case 11:
                    // A string like "1.5" is parsed exactly, so 5 minus it gives 3.5.
                    result.setObject(BigDecimal.valueOf(((Integer) left.getValue()).longValue())
                            .subtract(new BigDecimal((String) right.getValue())), 10);
                    break;
                case 12:
                    // The subtraction is int minus the date's millisecond count.
                    Util.subtract(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    // Code 13 is again read through longValue() before Util.subtract.
                    Util.subtract(leftval, right.longValue(), result);
                    break;
                case 15:
                    left.subtract((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#multiply
     */
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // A code 0 operand also yields left for multiply: 6 stays 6.
                    result.setVariant(left);
                    break;
                }
                case 7: {
                    Util.multiply(leftval, (char) right.getValue(), result);
                    break;
                }
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.multiply(leftval, rightval, result);
                    break;
                }
                case 9:
                    // 2147483647 times BigInteger 2 gives 4294967294 exactly, where int
                    // multiplication would overflow.
                    result.setObject(BigInteger.valueOf((long) ((int) left.getValue()))
                            .multiply((BigInteger) right.getValue()), 9);
                    break;
                case 10:

                    // The product keeps the decimal's scale: 3 times 0.25 gives 0.75.
                    result.setObject(BigDecimal.valueOf((long) ((int) left.getValue()))
                            .multiply((BigDecimal) right.getValue()), 10);
                    break;
                case 11:
                    // A string is multiplied exactly once new BigDecimal parses it.
                    result.setObject(BigDecimal.valueOf((long) ((int) left.getValue()))
                            .multiply(new BigDecimal((String) right.getValue())), 10);
                    break;
                case 12:
                    Util.multiply(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    // Code 13 goes to Util.multiply as a long.
                    Util.multiply(leftval, right.longValue(), result);
                    break;
                case 15:
                    // Recurses through left.multiply with the inner Variant.
                    left.multiply((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#divide
     */
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {

    }

    /**
     * @see VarBase#mod
     */
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            // There is no code 0 case, so such an operand reaches the default error.
            switch (right.getVt()) {
                case 7:
                    Util.mod(leftval, (char) right.getValue(), result);
                    break;
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.mod(leftval, rightval, result);
                    break;
                }
                case 9:
                    // BigInteger.remainder keeps the dividend's sign, so -7 mod 3 gives -1, tagged
                    // 9. A zero divisor throws ArithmeticException.
                    result.setObject(BigInteger.valueOf(leftval).remainder((BigInteger) right.getValue()),
                            9);
                    break;
                case 10:
                    // The decimal is converted to double, so this remainder is floating point, not
                    // exact.
                    Util.mod(leftval, right.doubleValue(), result);
                    break;
                case 11:{
                    Variant vright=new Variant();
                    // If isNumeric reports true, mod is called again with vright, whose type code
                    // then picks the branch. Otherwise the unsupported-operation error is raised.
                    if(right.isNumeric(vright))
                        mod(left,vright,result);
                    else
                	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算","Variant_0", "epm-eb-spread", new Object[0]));
                    break;
                }
                case 12:
                    // The date's millisecond count is the divisor.
                    Util.mod(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.mod(leftval, right.longValue(), result);
                    break;
                case 15:
                    // A nested Variant is unwrapped and mod is dispatched again from left.
                    left.mod((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#and
     */
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            // And, or and xor have no code 0 case either.
            switch (right.getVt()) {
                case 7:
                    Util.and(leftval, (char) right.getValue(), result);
                    break;
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.and(leftval, rightval, result);
                    break;
                }
                case 9: {
                    // Exact bit operation: 12 & BigInteger 10 gives 8, tagged 9.
                    result.setObject(BigInteger.valueOf((long) ((int) left.getValue()))
                            .and((BigInteger) right.getValue()), 9);
                    break;
                }
                case 10:
                    // toBigInteger drops the fraction first, so 12 & 10.9 is still 8.
                    result.setObject(BigInteger.valueOf((long) ((int) left.getValue()))
                            .and(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                case 11:
                    // Only whole-number text parses as BigInteger; "10.5" throws
                    // NumberFormatException.
                    result.setObject(BigInteger.valueOf((long) ((int) left.getValue()))
                            .and(new BigInteger((String) right.getValue())), 9);
                    break;
                case 12:
                    Util.and(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    // Code 13 is read with longValue() before Util.and.
                    Util.and(leftval, right.longValue(), result);
                    break;
                case 15:
                    left.and((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#or
     */
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 7:
                    Util.or(leftval, (char) right.getValue(), result);
                    break;
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.or(leftval, rightval, result);
                    break;
                }
                case 9:
                    // 12 | BigInteger 10 gives 14.
                    result.setObject(BigInteger.valueOf((long) leftval).or((BigInteger) right.getValue()),
                            9);
                    break;
                case 10:
                    // valueOf keeps the sign in two's complement, so -1 OR any value gives -1.
                    result.setObject(BigInteger.valueOf((long) leftval)
                            .or(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                case 11:
                    // The string must be an integer literal; "10" with 12 gives 14.
                    result.setObject(BigInteger.valueOf((long) leftval).or(new BigInteger((String) right.getValue())),
                            9);
                    break;
                case 12:
                    Util.or(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.or(leftval, right.longValue(), result);
                    break;
                case 15:
                    // Re-dispatches or with the wrapped Variant from left.
                    left.or((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * @see VarBase#xor
     */
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = (int) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 7:
                    Util.xor(leftval, (char) right.getValue(), result);
                    break;
                case 8: {
                    int rightval = Util.booleanToInt((boolean) right.getValue());
                    Util.xor(leftval, rightval, result);
                    break;
                }
                case 9:
                    // 12 ^ BigInteger 10 gives 6, tagged 9.
                    result.setObject(BigInteger.valueOf(((Integer) left.getValue()).longValue())
                            .xor((BigInteger) right.getValue()), 9);
                    break;
                case 10:
                    // The BigDecimal is truncated toward zero before the xor: 12 ^ 10.9 is 6.
                    result.setObject(BigInteger.valueOf(((Integer) left.getValue()).longValue())
                            .xor(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                case 11:
                    // "10" parses as BigInteger 10, so 12 ^ "10" gives 6.
                    result.setObject(BigInteger.valueOf(((Integer) left.getValue()).longValue())
                            .xor(new BigInteger((String) right.getValue())), 9);
                    break;
                case 12:
                    Util.xor(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    // Code 13 operands reach Util.xor as a long.
                    Util.xor(leftval, right.longValue(), result);
                    break;
                case 15:
                    // A wrapped Variant is unwrapped and xor is dispatched again from left.
                    left.xor((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

}
