/*
 * Implements the arithmetic and bitwise operators for a Variant whose left operand holds a Long,
 * choosing each result by the right operand's type code from getVt(). Every operator unboxes the
 * left Long, then switches on the right code. Codes 7, 8, 12 and 13 go to Util helpers. Codes 9
 * and 10 (BigInteger and BigDecimal values) and code 11 (text parsed as a number) go through
 * java.math, with the result stored as code 9 or 10. Code 15 unwraps a nested Variant and
 * dispatches again through left. Unsupported codes report error 64 through ExprErr, and divide has
 * an empty body.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * Package-private handler with no fields of its own; each operator writes its outcome into the
 * result Variant the caller supplies.
 */
class VarLong extends VarBase {

    /**
     * Adds right to the Long in left. Because addition commutes, the BigInteger and BigDecimal
     * branches call add on the right value; e.g. left 5 with BigDecimal 2.5 gives 7.5, stored as
     * code 10.
     */
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // left must hold a non-null Long; any other value fails with ClassCastException, and null
        // fails with NullPointerException on unboxing.
        long leftval = ((Long) left.getValue())
            .longValue();
        // Codes of 512 or more match no branch and raise no error, so result keeps whatever it
        // held before the call.
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 0:
                    // Code 0 returns left unchanged, so 5 with a code-0 operand yields 5.
                    result.setVariant(left);
                    break;
                case 7:
                    // The Character is widened to its char code, so 'A' adds 65.
                    Util.add(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    // Booleans are turned into an int through Util.booleanToInt before being
                    // added.
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.add(leftval, rightval, result);
                    break;
                case 9:
                    result.setObject(((BigInteger) right.getValue())
                        .add(BigInteger.valueOf(leftval)), 9);
                    break;
                case 10:
                    result.setObject(((BigDecimal) right.getValue())
                        .add(BigDecimal.valueOf(leftval)), 10);
                    break;
                case 11:
                    // Code 11 holds text parsed as a BigDecimal; text such as "abc" makes the
                    // constructor throw NumberFormatException instead of reaching the error
                    // branch.
                    result.setObject(
                            new BigDecimal((String) right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
                    break;
                case 12:
                    // Dates take part as their epoch milliseconds from getTime().
                    Util.add(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
                    Util.add(leftval, right.longValue(), result);
                    break;
                case 15:
                    // Code 15 wraps another Variant; the operation runs again through left against
                    // that inner value, so each call unwraps one level of nesting.
                    left.add((Variant) right.getValue(), result);
                    break;
                default:
                    // The message key Variant_0 is loaded from the epm-eb-spread resources and
                    // says the operation is not supported for this data type.
                    ExprErr.goError(64L, 
                    		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));            	
            }
    }

    /**
     * Subtracts right from left and keeps operand order in every branch; e.g. 10 minus BigInteger
     * 25 gives -15, stored as code 9.
     */
    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 0:
                    // As in add, a code-0 right operand leaves left as the result.
                    result.setVariant(left);
                    break;
                case 7:
                    Util.subtract(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.subtract(leftval, rightval, result);
                    break;
                case 9:
                    result.setObject(BigInteger.valueOf(leftval)
                        .subtract((BigInteger) right.getValue()),
                        9);
                    break;
                case 10:
                    result.setObject(BigDecimal.valueOf(leftval)
                        .subtract((BigDecimal) right.getValue()),
                        10);
                    break;
                case 11:
                    // BigDecimal.valueOf(10) minus the text "2.5" gives 7.5, stored as code 10.
                    result.setObject(BigDecimal.valueOf(leftval)
                        .subtract(new BigDecimal((String) right.getValue())), 10);
                    break;
                case 12:
                    Util.subtract(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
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

    /**
     * Multiplies left by right with the same type dispatch as add.
     */
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 0:
                    // Code 0 also yields left here, not zero, so 7 times a code-0 operand gives 7.
                    result.setVariant(left);
                    break;
                case 7:
                        Util.multiply(leftval, ((Character) right.getValue())
                            .charValue(), result);
                        break;
                case 8:
                        int rightval = Util.booleanToInt((Boolean) right.getValue());
                        Util.multiply(leftval, rightval, result);
                        break;
                case 9:
                        result.setObject(BigInteger.valueOf(leftval)
                            .multiply((BigInteger) right.getValue()),
                            9);
                        break;
                case 10:
                        // The BigDecimal product takes the sum of the operand scales: 3 times 1.25
                        // gives 3.75 with scale 2.
                        result.setObject(BigDecimal.valueOf(leftval)
                            .multiply((BigDecimal) right.getValue()),
                            10);
                        break;
                case 11:
                    result.setObject(BigDecimal.valueOf(leftval)
                        .multiply(new BigDecimal((String) right.getValue())), 10);
                    break;
                case 12:
                        Util.multiply(leftval, ((Date) right.getValue())
                            .getTime(), result);
                        break;
                case 13:
                        Util.multiply(leftval, right.longValue(), result);
                        break;
                case 15:
                        left.multiply((Variant) right.getValue(), result);
                        break;
                    default:
                    ExprErr.goError(64L, 
                    		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));            	
            }
    }

    // Division is not handled here; the result is left unchanged.
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
    }

    /**
     * Computes left modulo right. Unlike add, subtract and multiply, there is no code-0 branch, so
     * a code-0 right operand falls to the error branch.
     */
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 7:
                    Util.mod(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.mod(leftval, rightval, result);
                    break;
                // This computes left mod right.
                // BigInteger.remainder throws ArithmeticException when right is zero.
                case 9:
                    // remainder keeps the sign of left: -7 with 3 gives -1.
                    result.setObject(BigInteger.valueOf(leftval)
                        .remainder((BigInteger) right.getValue()),
                        9);
                    break;
                case 10:
                    // BigDecimal divisors are converted with doubleValue, so Util.mod receives a
                    // double and digits beyond double precision are lost.
                    Util.mod(leftval, right.doubleValue(), result);
                    break;
                case 11:
                    // Text operands are first passed to right.isNumeric together with vright. When
                    // that succeeds, the method calls itself with vright as the right operand;
                    // otherwise it reports error 64.
                    Variant vright = new Variant();
                    if (right.isNumeric(vright))
                        mod(left, vright, result);
                    else
                        ExprErr.goError(64L,
                        		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0])); 
                    break;
                case 12:
                    Util.mod(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
                    Util.mod(leftval, right.longValue(), result);
                    break;
                case 15:
                    left.mod((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L, 
                    		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));            	
            }
    }

    /**
     * Bitwise AND of the Long with right; as in mod, code 0 has no branch and falls to the error.
     */
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 7:
                    Util.and(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.and(leftval, rightval, result);
                    break;
                case 9:
                    result.setObject(BigInteger.valueOf(leftval)
                        .and((BigInteger) right.getValue()),
                        9);
                    break;
                case 10:
                    // BigDecimal operands are truncated toward zero by toBigInteger before the
                    // AND, so 6 and 3.9 gives 6 & 3 = 2, stored as code 9.
                    result.setObject(BigInteger.valueOf(leftval)
                        .and(((BigDecimal) right.getValue())
                            .toBigInteger()),
                        9);
                    break;
                case 11:
                    // The text must parse as a whole integer; "1.5" makes the BigInteger
                    // constructor throw NumberFormatException.
                    result.setObject(BigInteger.valueOf(leftval)
                        .and(new BigInteger((String) right.getValue())),
                        9);
                    break;
                case 12:
                    Util.and(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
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

    /**
     * Bitwise OR with the same dispatch as and; e.g. 4 or BigInteger 1 gives 5, stored as code 9.
     */
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 7:
                    Util.or(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.or(leftval, rightval, result);
                    break;
                case 9:
                    result.setObject(BigInteger.valueOf(leftval)
                        .or((BigInteger) right.getValue()),
                        9);
                    break;
                case 10:
                    // Fractions are dropped before the OR: 4 or 2.7 gives 4 | 2 = 6.
                    result.setObject(BigInteger.valueOf(leftval)
                        .or(((BigDecimal) right.getValue())
                            .toBigInteger()),
                        9);
                    break;
                case 11:
                    result.setObject(BigInteger.valueOf(leftval)
                        .or(new BigInteger((String) right.getValue())),
                        9);
                    break;
                case 12:
                    Util.or(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
                    Util.or(leftval, right.longValue(), result);
                    break;
                case 15:
                    left.or((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L, 
                    		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));            	
            }
    }

    /**
     * Bitwise XOR with the same dispatch as and and or; e.g. 6 xor 3 gives 5.
     */
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        long leftval = ((Long) left.getValue())
            .longValue();
        if (right.getVt() < 512)
            switch (right.getVt()){
                case 7:
                    Util.xor(leftval, ((Character) right.getValue())
                        .charValue(), result);
                    break;
                case 8:
                    int rightval = Util.booleanToInt((Boolean) right.getValue());
                    Util.xor(leftval, rightval, result);
                    break;
                case 9:
                    result.setObject(BigInteger.valueOf(leftval)
                        .xor((BigInteger) right.getValue()),
                        9);
                    break;
                case 10:
                    // BigDecimal -1.5 truncates to -1, whose two's-complement bits are all ones,
                    // so 6 xor -1.5 gives -7, stored as code 9.
                    result.setObject(BigInteger.valueOf(leftval)
                        .xor(((BigDecimal) right.getValue())
                            .toBigInteger()),
                        9);
                    break;
                case 11:
                    result.setObject(BigInteger.valueOf(leftval)
                        .xor(new BigInteger((String) right.getValue())),
                        9);
                    break;
                case 12:
                    Util.xor(leftval, ((Date) right.getValue())
                        .getTime(), result);
                    break;
                case 13:
                    Util.xor(leftval, right.longValue(), result);
                    break;
                case 15:
                    // Nested Variants are unwrapped by calling left.xor, which dispatches again
                    // with the inner value.
                    left.xor((Variant) right.getValue(), result);
                    break;
                default:
                    ExprErr.goError(64L, 
                    		ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));            	
            }
    }
}
