/*
 * Implements the binary operators for a Variant whose left operand holds a float. Each method
 * unboxes that float, switches on the right operand's type code from getVt, and writes the outcome
 * into result. Right operands with codes 7, 8, 9, 12 and 13 go to the matching Util overload.
 * Codes 10 and 11 take a different path by operator: exact BigDecimal arithmetic tagged with code
 * 10 in add, subtract and multiply, and BigInteger bit operations tagged with code 9 in and, or
 * and xor. Code 15 unwraps a nested Variant and dispatches again from left, and other codes below
 * 512 end in ExprErr.goError.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * “浮点数类” 变体操作类
 */
class VarFloat extends VarBase {

    /**
     * @see VarBase#add
     */
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // The cast unboxes left's stored value, so left must hold a Float. Any other boxed type
        // fails here with ClassCastException, before the right operand is looked at.
        float leftval = (float) left.getValue();

        // Only type codes below 512 are dispatched. For larger codes no branch runs and this
        // method does not write result.
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // A code 0 operand leaves result as a copy of left, so 2.5f plus such a value
                    // yields 2.5f.
                    result.setVariant(left);
                    break;
                }
                case 7: {
                    // Code 7 operands are read as char and widen to their numeric code unit. So
                    // 1.5f plus the character '1' passes 1.5f and 49 to Util.add.
                    Util.add(leftval, (char) right.getValue(), result);
                    break;
                }
                case 8: {
                    // The Boolean is first turned into an int by Util.booleanToInt, so the
                    // arithmetic overload receives two numbers.
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.add(leftval, rightval, result);
                    break;
                }
                case 9: {
                    // The BigInteger is narrowed to double, so digits beyond double precision are
                    // lost. For example, 9007199254740993 becomes 9007199254740992 before the
                    // addition.
                    Util.add(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // Float.toString gives the shortest decimal that round-trips the float, so
                    // 0.1f enters as exactly 0.1. new BigDecimal(0.1f) would give
                    // 0.100000001490116119384765625 instead. The sum is tagged 10, the same code
                    // whose operands are read as BigDecimal.
                    result.setObject(((BigDecimal) right.getValue()).add(new BigDecimal(Float.toString(leftval))),
                            10);
                    break;
                }
                case 11: {
                    // The string is parsed as a decimal and added exactly. Text that new
                    // BigDecimal cannot parse throws NumberFormatException rather than reaching
                    // the ExprErr branch.
                    result.setObject(new BigDecimal((String) right.getValue())
                            .add(new BigDecimal(Float.toString(leftval))), 10);
                    break;
                }
                case 12: {
                    // A Date takes part through its millisecond count since the epoch. A date 1000
                    // ms after the epoch, plus 1.5f, hands 1.5f and 1000L to Util.add.
                    Util.add(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13: {
                    // Code 13 operands are read through floatValue(), so both arguments to
                    // Util.add are float.
                    Util.add(leftval, right.floatValue(), result);
                    break;
                }
                case 15: {
                    // Code 15 wraps another Variant. Calling left.add with the inner value
                    // restarts dispatch from left's type, unwrapping one level per call.
                    left.add((Variant) right.getValue(), result);
                    break;
                }
                default:
                    // Codes with no case, such as 1 to 6 and 14, raise error 64 with the localized
                    // unsupported-operation message.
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
        float leftval = (float) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // Subtracting a code 0 operand also returns left unchanged, so 4.0f stays
                    // 4.0f.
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
                case 9: {
                    Util.subtract(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // The float is the receiver, so operand order is kept: 1.5f minus BigDecimal
                    // 0.25 gives 1.25, tagged 10.
                    result.setObject(new BigDecimal(Float.toString(leftval)).subtract((BigDecimal) right.getValue()),
                            10);
                    break;
                }
                case 11: {
                    // Float.toString(0.3f) is "0.3", so 0.3f minus the string "0.2" gives exactly
                    // 0.1, not a binary rounding residue.
                    result.setObject(new BigDecimal(Float.toString(leftval)).subtract(new BigDecimal((String) right.getValue())),
                            10);
                    break;
                }
                case 12: {
                    // The date again enters as its long millisecond count, with the float on the
                    // left of the subtraction.
                    Util.subtract(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13: {
                    Util.subtract(leftval, right.floatValue(), result);
                    break;
                }
                case 15: {
                    // A nested Variant is unwrapped and subtract is dispatched again from left.
                    left.subtract((Variant) right.getValue(), result);
                    break;
                }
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
        float leftval = (float) left.getValue();
        if (right.getVt() < 512) {
            switch (right.getVt()) {
                case 0: {
                    // For multiply too, code 0 yields a copy of left rather than zero: 3.0f stays
                    // 3.0f.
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
                case 9: {
                    // Like add, the BigInteger passes through doubleValue(), so only double
                    // precision of it survives.
                    Util.multiply(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // Exact product: 0.1f times BigDecimal 3 gives 0.3, because the float is first
                    // written as the decimal string "0.1".
                    result.setObject(new BigDecimal(Float.toString(leftval)).multiply((BigDecimal) right.getValue()),
                            10);
                    break;
                }
                case 11: {
                    // A numeric string is multiplied the same exact way after new BigDecimal
                    // parses it.
                    result.setObject(new BigDecimal(Float.toString(leftval)).multiply(new BigDecimal((String) right.getValue())),
                            10);
                    break;
                }
                case 12: {
                    Util.multiply(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13: {
                    Util.multiply(leftval, right.floatValue(), result);
                    break;
                }
                case 15: {
                    // Delegates to left.multiply with the wrapped Variant so the inner type picks
                    // the branch.
                    left.multiply((Variant) right.getValue(), result);
                    break;
                }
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
        float leftval = (float) left.getValue();
        if (right.getVt() < 512) {
            // There is no case 0 here, unlike add, subtract and multiply, so a code 0 operand
            // reaches the default error.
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
                    // For code 9, mod reads the right operand with floatValue(), not doubleValue()
                    // as in add, so large values keep only float precision.
                    Util.mod(leftval, right.floatValue(), result);
                    break;
                case 10:
                    // The BigDecimal is converted with doubleValue(), so the remainder is taken in
                    // floating point rather than exactly.
                    Util.mod(leftval, right.doubleValue(), result);
                    break;
                case 11: {
                    // Strings are not parsed directly. If isNumeric reports true, mod runs again
                    // with vright, whose own type code then chooses the branch.
                    Variant vright = new Variant();
                    if (right.isNumeric(vright)) {
                        mod(left, vright, result);
                    } else {
                        // Text that isNumeric rejects gets the same unsupported-operation error as
                        // the default branch.
                        ExprErr.goError(64L,
                                ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
                    }
                    break;
                }
                case 12:
                    Util.mod(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.mod(leftval, right.floatValue(), result);
                    break;
                case 15:
                    // A wrapped Variant is re-dispatched through left.mod.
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
        float leftval = (float) left.getValue();
        if (right.getVt() < 512) {
            // Like mod, the bitwise operators have no code 0 case.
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
                    Util.and(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // The float is truncated toward zero through longValue, and the decimal
                    // through toBigInteger. For 3.7f and 5.9 this gives 3 & 5 = 1, tagged 9.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .and(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                }
                case 11: {
                    // new BigInteger accepts only whole-number text, so "5.9" throws
                    // NumberFormatException here, although add accepts it.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .and(new BigInteger((String) right.getValue())), 9);
                    break;
                }
                case 12: {
                    Util.and(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13:
                    Util.and(leftval, right.floatValue(), result);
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
        float leftval = (float) left.getValue();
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
                case 9: {
                    Util.or(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // The same truncation applies: 3.7f OR 5.9 becomes 3 | 5 = 7.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .or(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                }
                case 11: {
                    // The string must be an integer literal; the result is a BigInteger tagged 9.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .or(new BigInteger((String) right.getValue())), 9);
                    break;
                }
                case 12: {
                    Util.or(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13:
                    Util.or(leftval, right.floatValue(), result);
                    break;
                case 15:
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
        float leftval = (float) left.getValue();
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
                case 9: {
                    Util.xor(leftval, ((BigInteger) right.getValue()).doubleValue(), result);
                    break;
                }
                case 10: {
                    // 3.7f XOR 5.9 becomes 3 ^ 5 = 6.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .xor(((BigDecimal) right.getValue()).toBigInteger()), 9);
                    break;
                }
                case 11: {
                    // Negative floats truncate toward zero too: -2.5f gives -2, and -2 ^ "1" gives
                    // -1 in two's complement.
                    result.setObject(BigInteger.valueOf(((Float) left.getValue()).longValue())
                            .xor(new BigInteger((String) right.getValue())), 9);
                    break;
                }
                case 12: {
                    Util.xor(leftval, ((Date) right.getValue()).getTime(), result);
                    break;
                }
                case 13:
                    Util.xor(leftval, right.floatValue(), result);
                    break;
                case 15:
                    // A nested Variant is unwrapped and xor is dispatched again from left.
                    left.xor((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L,
                            ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

}
