/*
 * Carries out the binary arithmetic and bitwise operators for an expression value whose left
 * operand holds a Short, and writes the outcome into a separate result Variant. Each implemented
 * method widens the short to an int and then switches on the right operand's type code. Character,
 * boolean, date and code-13 operands are reduced to primitives and passed to Util, while
 * BigInteger, BigDecimal and string operands are combined inline and stored under type code 9 or
 * 10. A code-15 right operand is unwrapped, and the operation is rerun through left against the
 * inner Variant; unlisted codes below 512 are reported through ExprErr.goError with code 64.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

class VarShort extends VarBase
{

    
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // The left value must be a Short: a null makes the unboxing fail, and another type makes
        // the cast fail, before any dispatch happens.
        int leftval = ((Short)left.getValue()).shortValue();
        // Only type codes below 512 are dispatched; for any larger code the method returns without
        // touching result.
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    // The char is passed as its code point, so a left of 5 plus 'A' hands Util the
                    // ints 5 and 65.
                    Util.add(leftval, ((int)((Character)right.getValue()).charValue()), result);
                    break;
                    
                case 8:
                    // A boolean is first turned into an int by Util.booleanToInt, then summed like
                    // any other int.
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.add(leftval, rightval, result);
                    break;

                case 9:
                    // BigInteger sums stay exact and cannot overflow: 5 plus BigInteger 7 stores
                    // BigInteger 12 under code 9.
                    result.setObject(((BigInteger)right.getValue()).add(BigInteger.valueOf(leftval)), 9);
                    break;

                case 10:    
                    result.setObject(((BigDecimal)right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
                    break;
    
                case 11:
                    // The string is parsed as a BigDecimal, so "2.5" with a left of 5 stores 7.5
                    // under code 10; a non-numeric string makes the BigDecimal constructor throw
                    // NumberFormatException.
                    result.setObject(new BigDecimal((String)right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
                    break;
                    
                case 12:
                    // A date takes part as its epoch milliseconds from getTime.
                    Util.add(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.add(leftval, right.longValue(), result);
                    break;
                case 15:
                    // Code 15 wraps another Variant, so the inner value is handed to left.add and
                    // the sum is retried against it.
                    Variant var = (Variant)right.getValue();
                    left.add(var,result);
                    break;
                default:
                    // Reached for codes below 512 that have no case above; the message says the
                    // operand type is not supported.
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0])); //$NON-NLS-1$
            }
        }
    }

    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.subtract(leftval,(int) ((Character)right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.subtract(leftval, rightval, result);
                    break;

                case 9:
                    // The short is the minuend, so 5 minus BigInteger 7 stores -2 under code 9.
                    result.setObject(BigInteger.valueOf(leftval).subtract(((BigInteger)right.getValue())), 9);
                    break;

                case 10:    
                    result.setObject(BigDecimal.valueOf(leftval).subtract(((BigDecimal)right.getValue())), 10);
                    break;
    
                case 11:
                    // The string is parsed to BigDecimal before subtracting: "1.25" taken from 5
                    // gives 3.75 under code 10.
                    result.setObject(BigDecimal.valueOf(leftval).subtract(new BigDecimal((String)right.getValue())), 10);
                    break;
                case 12:
                    // The date's millisecond count is the subtrahend, so a date 1000 ms after the
                    // epoch with a left of 5 passes 5 and 1000 to Util.subtract.
                    Util.subtract(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.subtract(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    // A wrapped Variant is unwrapped and the subtraction is rerun through left,
                    // keeping left as the minuend.
                    left.subtract(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
            }
        }
    }
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.multiply(leftval,((Character) right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.multiply(leftval, rightval, result);
                    break;

                case 9:
                    // BigInteger keeps the full product, so 300 times BigInteger 4 stores 1200
                    // under code 9.
                    result.setObject(BigInteger.valueOf(leftval).multiply(((BigInteger)right.getValue())), 9);
                    break;

                case 10:
                    result.setObject(BigDecimal.valueOf(leftval).multiply(((BigDecimal)right.getValue())), 10);
                    break;
    
                case 11:
                    // The string operand is parsed as BigDecimal: 3 times "0.5" stores 1.5 under
                    // code 10.
                    result.setObject(BigDecimal.valueOf(leftval).multiply(new BigDecimal((String)right.getValue())), 10);
                    break;
                case 12:
                    // A date is multiplied as its epoch millisecond count.
                    Util.multiply(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.multiply(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    left.multiply(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0])); //$NON-NLS-1$
            }
        }
    }
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // Division of a short operand leaves the result untouched.
    }
    /**
     * Remainder of the short by the right operand.
     */
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.mod(leftval,((Character) right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.mod(leftval, rightval, result);
                    break;

                // Left remainder right, computed in BigInteger.
                case 9:
                    // BigInteger.remainder keeps the sign of the short, so -7 with 3 stores -1; a
                    // zero divisor throws ArithmeticException.
                    result.setObject(BigInteger.valueOf(leftval).remainder((BigInteger)right.getValue()), 9);
                    break;

                case 10:
                    // Here a BigDecimal divisor goes through right.doubleValue, so its precision
                    // is limited to a double's before Util.mod runs.
                    Util.mod(leftval,  right.doubleValue(), result);
                    break;
    
                case 11:
                    // A string divisor is converted first. If right.isNumeric fills vright, mod is
                    // re-entered with that converted operand; otherwise the unsupported-type error
                    // is reported.
                    Variant vright = new Variant();
                    if (right.isNumeric(vright)) mod(left, vright, result);
                    else ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
                    break;
                case 12:
                    // A date divisor is used as its epoch millisecond count.
                    Util.mod(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.mod(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    // A wrapped Variant is unwrapped and mod is rerun through left with the inner
                    // value as the divisor.
                    left.mod(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
            }
        }
    }
    /**
     * Bitwise AND. Each big-number branch below stores a BigInteger under code 9, even when the
     * right operand was a BigDecimal or a string.
     */
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.and(leftval, (int)((Character)right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.and(leftval, rightval, result);
                    break;

                case 9:
                    // Two's-complement AND: 5 and 3 gives 1, stored under code 9.
                    result.setObject(BigInteger.valueOf(leftval).and(((BigInteger)right.getValue())), 9);
                    break;

                case 10:
                    // toBigInteger drops the fraction toward zero first, so 5 AND 7.9 becomes 5
                    // AND 7 and stores 5.
                    result.setObject(BigInteger.valueOf(leftval).and(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    break;
    
                case 11:
                    // Strings are parsed as BigInteger here, so only whole-number text works:
                    // "2.5" throws NumberFormatException, although add would accept it.
                    result.setObject(BigInteger.valueOf(leftval).and(new BigInteger((String)right.getValue())), 9);
                    break;
                case 12:
                    Util.and(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    // A code-13 operand is read through right.longValue and combined with
                    // Util.and.
                    Util.and(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    left.and(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
            }
        }
    }
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.or(leftval, ((Character)right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.or(leftval, rightval, result);
                    break;

                case 9:
                    // For example, 5 OR BigInteger 2 stores 7 under code 9.
                    result.setObject(BigInteger.valueOf(leftval).or(((BigInteger)right.getValue())), 9);
                    break;

                case 10:
                    // The fraction is dropped before the OR: 4 OR -1.5 becomes 4 OR -1, which is
                    // -1 in two's complement.
                    result.setObject(BigInteger.valueOf(leftval).or(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    break;
    
                case 11:
                    result.setObject(BigInteger.valueOf(leftval).or(new BigInteger((String)right.getValue())), 9);
                    break;
                case 12:
                    // A date is ORed as its epoch millisecond count.
                    Util.or(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.or(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    // A wrapped Variant is unwrapped and the OR is rerun through left.
                    left.or(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
            }
        }
    }
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        int leftval = ((Short)left.getValue()).shortValue();
        if(right.getVt() < 512)
        {
            switch(right.getVt())
            {
            
                case 7:
                    Util.xor(leftval, (int)((Character)right.getValue()).charValue(), result);
                    break;
                    
                case 8:
                    int rightval = Util.booleanToInt((Boolean)right.getValue());
                    Util.xor(leftval, rightval, result);
                    break;

                case 9:
                    // For example, 5 XOR BigInteger 3 stores 6 under code 9.
                    result.setObject(BigInteger.valueOf(leftval).xor(((BigInteger)right.getValue())), 9);
                    break;

                case 10:
                    // The BigDecimal is truncated first, so 6 XOR 2.9 becomes 6 XOR 2 and stores
                    // 4.
                    result.setObject(BigInteger.valueOf(leftval).xor(((BigDecimal)right.getValue()).toBigInteger()), 9);
                    break;
    
                case 11:
                    // Only whole-number strings parse as BigInteger; any other text throws
                    // NumberFormatException.
                    result.setObject(BigInteger.valueOf(leftval).xor(new BigInteger((String)right.getValue())), 9);
                    break;
                case 12:
                    Util.xor(leftval, ((Date)right.getValue()).getTime(), result);
                    break;
                case 13:
                    Util.xor(leftval, right.longValue(), result);
                    break;
                case 15:
                    Variant var = (Variant)right.getValue();
                    // A wrapped Variant is unwrapped and the XOR is rerun through left against the
                    // inner value.
                    left.xor(var,result);
                    break;
                default:
                    ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型的运算", "Variant_0", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
            }
        }
    }

}
