/*
 * Implements the arithmetic and bitwise operators for a Variant whose left operand holds a Double,
 * choosing a branch by the right operand's type code. Char, boolean (as an int), BigInteger, Date
 * (as epoch milliseconds) and code-13 values go to the matching Util helper as doubles. BigDecimal
 * and string operands use exact BigDecimal arithmetic tagged 10, except in the bitwise operators,
 * which truncate both sides to BigInteger tagged 9. A right value of code 15 is unwrapped and sent
 * back through left's own operator, so nesting resolves by recursion.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * Has no fields and writes only to the result argument, so one instance can serve any number of
 * calls.
 */
class VarDouble extends VarBase {
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // Precondition: left must hold a Double; any other value fails this cast with
        // ClassCastException before the right operand is looked at.
        double leftval = (Double)left.getValue();
        // Type codes of 512 and above skip the switch entirely, so result is left as it was and no
        // error is raised.
        if (right.getVt() < 512) {
            switch(right.getVt()) {
                case 0:
                    // A code-0 right operand adds nothing, so the left value is copied through
                    // unchanged.
                    result.setVariant(left);
                    return;
                case 7:
                    char rightval14 = (Character)right.getValue();
                    // The char widens to its numeric code, so 1.5 plus 'A' is summed as 1.5 + 65.
                    Util.add(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.add(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    // doubleValue loses exactness past 2^53, and a BigInteger too large for a
                    // double becomes Infinity.
                    Util.add(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	// Going through Double.toString keeps the short decimal form: 0.1 becomes
                	// BigDecimal 0.1 rather than the binary expansion 0.1000000000000000055…, so
                	// 0.1 plus BigDecimal 0.2 gives exactly 0.3.
                	result.setObject(((BigDecimal)right.getValue()).add(new BigDecimal(Double.toString(leftval))), 10);
                    return;
                case 11:
                	// The string is parsed as a BigDecimal, so non-numeric text throws
                	// NumberFormatException here instead of going through ExprErr.
                	result.setObject(new BigDecimal((String)right.getValue()).add(new BigDecimal(Double.toString(leftval))), 10);
                    return;
                case 12:
                    // A date takes part as its millisecond timestamp, so the sum is a plain
                    // number, not a date.
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.add(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.add(leftval, rightval13, result);
                    return;
                case 15:
                    // Code 15 wraps another Variant; unwrapping it and calling back through left
                    // lets the inner value's own type code pick the branch.
                    Variant rightVal = (Variant)right.getValue();
                    left.add(rightVal, result);
                    return;
                default:
                    // Code 64 is reported with a localized message keyed Variant_0; this is
                    // reached for code-14 operands and any other unlisted code below 512.
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            switch(right.getVt()) {
                case 0:
                    result.setVariant(left);
                    return;
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.subtract(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.subtract(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    Util.subtract(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	 // Unlike add, operand order matters: 1.5 minus BigDecimal 0.25 is built as
                	 // 1.5.subtract(0.25), giving 1.25.
                	 result.setObject(new BigDecimal(Double.toString(leftval)).subtract((BigDecimal)right.getValue()), 10);
                    return;
                case 11:
                	 result.setObject(new BigDecimal(Double.toString(leftval)).subtract(new BigDecimal((String)right.getValue())), 10);
                    return;
                case 12:
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.subtract(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.subtract(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.subtract(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            switch(right.getVt()) {
                case 0:
                	// A code-0 right operand makes the product zero, as BigDecimal 0.0 tagged 10,
                	// rather than passing left through as add does.
                	result.setObject(BigDecimal.valueOf(0.0D), 10);
                    return;
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.multiply(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.multiply(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    Util.multiply(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	  result.setObject(new BigDecimal(Double.toString(leftval)).multiply((BigDecimal)right.getValue()), 10);
                    return;
                case 11:
                	  // A non-numeric string throws NumberFormatException from the BigDecimal
                	  // constructor.
                	  result.setObject(new BigDecimal(Double.toString(leftval)).multiply(new BigDecimal((String)right.getValue())), 10);
                    return;
                case 12:
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.multiply(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.multiply(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.multiply(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
    }

    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            // There is no case 0 here, so a code-0 right operand falls to the default error.
            switch(right.getVt()) {
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.mod(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.mod(leftval, rightval4, result);
                    return;
                case 9:
                    Util.mod(leftval, right.floatValue(), result);
                    return;
                case 10:
                    Util.mod(leftval, right.doubleValue(), result);
                    return;
                case 11:
                    // isNumeric fills vright with a converted numeric value when the text parses;
                    // the recursive call then handles that value by its new type code.
                    Variant vright = new Variant();
                    if (right.isNumeric(vright)) {
                        this.mod(left, vright, result);
                        return;
                    }

                    // The string was not numeric, so the operation is reported as unsupported.
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
                    return;
                case 12:
                    // The remainder is taken against the date's millisecond timestamp.
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.mod(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.mod(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.mod(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            // As in mod, code 0 has no case and ends in the default error.
            switch(right.getVt()) {
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.and(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.and(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    Util.and(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	// (long) truncates toward zero and toBigInteger drops the fraction, so 5.9 AND
                	// BigDecimal 3.7 becomes 5 AND 3 = 1, tagged 9.
                	result.setObject(BigInteger.valueOf((long)leftval).and(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    return;
                case 11:
                	// The string is parsed as a BigInteger, so text with a decimal point such as
                	// "3.5" throws NumberFormatException.
                	result.setObject(BigInteger.valueOf((long)leftval).and(new BigInteger((String)right.getValue())), 9);
                    return;
                case 12:
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.and(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.and(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.and(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            switch(right.getVt()) {
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.or(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.or(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    Util.or(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	// Same truncation as in and: 5.9 OR BigDecimal 2.2 becomes 5 OR 2 = 7.
                	result.setObject(BigInteger.valueOf((long)leftval).or(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    return;
                case 11:
                	result.setObject(BigInteger.valueOf((long)leftval).or(new BigInteger((String)right.getValue())), 9);
                    return;
                case 12:
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.or(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.or(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.or(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }

    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double)left.getValue();
        if (right.getVt() < 512) {
            switch(right.getVt()) {
                case 7:
                    char rightval14 = (Character)right.getValue();
                    Util.xor(leftval, rightval14, result);
                    return;
                case 8:
                    int rightval4 = Util.booleanToInt((Boolean)right.getValue());
                    Util.xor(leftval, rightval4, result);
                    return;
                case 9:
                    BigInteger rightval9 = (BigInteger)right.getValue();
                    Util.xor(leftval, rightval9.doubleValue(), result);
                    return;
                case 10:
                	// Same truncation: 6.8 XOR BigDecimal 3.1 becomes 6 XOR 3 = 5.
                	result.setObject(BigInteger.valueOf((long)leftval).xor(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    return;
                case 11:
                	result.setObject(BigInteger.valueOf((long)leftval).xor(new BigInteger((String)right.getValue())), 9);
                    return;
                case 12:
                    long rightval12 = ((Date)right.getValue()).getTime();
                    Util.xor(leftval, rightval12, result);
                    return;
                case 13:
                    double rightval13 = right.doubleValue();
                    Util.xor(leftval, rightval13, result);
                    return;
                case 15:
                    Variant rightVal = (Variant)right.getValue();
                    left.xor(rightVal, result);
                    return;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
            }
        }
    }
}
