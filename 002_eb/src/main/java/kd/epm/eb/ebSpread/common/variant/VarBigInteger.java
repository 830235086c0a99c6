/*
 * Implements the binary arithmetic and bitwise operators for a Variant whose left operand holds a
 * BigInteger, choosing each operation by the right operand's type code. Each method first returns
 * without writing result when that code is 512 or more, then switches on it. Code 9 stays in
 * BigInteger, codes 5 and 6 convert both sides to float or double and hand off to Util, and code
 * 10 moves to BigDecimal, except in mod and the bitwise operators. Codes 14, 16 and 17 report
 * error 64, and every other code is converted with right.toBigInteger().
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;

class VarBigInteger extends VarBase {
	protected void add(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		// A type code of 512 or more leaves result as it was and reports nothing.
		if(!(right.getVt()<512)) return;

		switch (right.getVt()) {
    		case 9:
    				// Both values are BigInteger here, so the sum is exact and cannot overflow;
    				// the result keeps type code 9.
    				result.setObject(((BigInteger)right.getValue()).add(((BigInteger)left.getValue())),9);
    			break;
    		case 5:
		    		{
		    			// Both sides become float before Util.add picks the result, so a left
		    			// value beyond float precision is rounded, for example 16777217 becomes
		    			// 16777216.0.
		    			float l = ((BigInteger)left.getValue()).floatValue();
		    			float r = ((Float)right.getValue()).floatValue();

		    			Util.add(l, r, result);
		    		}
    			break;
    		case 6:
					{
		    			double l = ((BigInteger)left.getValue()).doubleValue();
		    			double r = ((Double)right.getValue()).doubleValue();

		    			Util.add(l, r, result);
		    		}
					break;
    		case 10:
    				// The left value is widened to an exact BigDecimal, so 5 plus 0.25 gives 5.25
    				// tagged as code 10 rather than a truncated integer.
    				result.setObject(((BigDecimal)right.getValue()).add(new BigDecimal(((BigInteger)left.getValue()))),10);
    			break;
            case 14:
            case 16:
            case 17:
            	// These right-hand types have no arithmetic defined with a BigInteger, so error 64
            	// is reported with a localized message.
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
    		default:
    				// Any remaining type is converted to a BigInteger by the right operand itself,
    				// and the sum stays code 9.
    				result.setObject(((BigInteger)left.getValue()).add(right.toBigInteger()),9);
    				break;
		}
	}
	protected void subtract(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		if(!(right.getVt()<512)) return;

		switch (right.getVt()) {
    		case 9:
    				// Unlike add, operand order matters here: left minus right, so 10 and 3 give
    				// 7.
    				result.setObject(((BigInteger)left.getValue()).subtract(((BigInteger)right.getValue())),9);
    			break;
    		case 5:
    				Util.subtract(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
			break;
    		case 6:
    				Util.subtract(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
    		case 10:
    				// The left side is widened first so the BigDecimal difference is exact, for
    				// example 3 minus 0.5 gives 2.5.
    				result.setObject(new BigDecimal(((BigInteger)left.getValue())).subtract((BigDecimal)right.getValue()),10);
    			break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
    		default:
    				result.setObject(((BigInteger)left.getValue()).subtract(right.toBigInteger()),9);
				break;
		}
	}
	protected void multiply(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		if(!(right.getVt()<512)) return;
		switch (right.getVt()) {
    		case 9:
    				result.setObject(((BigInteger)right.getValue()).multiply(((BigInteger)left.getValue())),9);
    			break;
    		case 5:
    				Util.multiply(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
    		case 6:
    				Util.multiply(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
    		case 10:
    				result.setObject(((BigDecimal)right.getValue()).multiply(new BigDecimal(((BigInteger)left.getValue()))),10);
    			break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
    		default:
    				// The right operand is converted to a BigInteger before multiplying, so the
    				// product is computed from that integer value and stays code 9.
    				result.setObject(((BigInteger)left.getValue()).multiply(right.toBigInteger()),9);
					break;
		}
	}
	protected void divide(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		if(!(right.getVt()<512)) return;
		switch (right.getVt()) {
    		case 9:
    				// BigInteger division truncates toward zero, for example -7 / 2 gives -3; a
    				// zero divisor raises error 2, as in the other divisions.
    				if (((BigInteger)right.getValue()).signum() == 0) {
    					ExprErr.goError(2L, null);
    				}
    				result.setObject(((BigInteger)left.getValue()).divide(((BigInteger)right.getValue())),9);
    			break;
    		case 5:
    				// Float and double division, including a zero divisor, are left entirely to
    				// Util.divide.
    				Util.divide(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
    		case 6:
    				Util.divide(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
    		case 10:
    				// 16 decimal places, rounded half up, as the other divisions
    				if (((BigDecimal)right.getValue()).signum() == 0) {
    					ExprErr.goError(2L, null);
    				}
    				// For example 1 divided by 3 gives 0.3333333333333333 with sixteen threes,
    				// stored as code 10.
    				result.setObject(new BigDecimal(((BigInteger)left.getValue())).divide((BigDecimal)right.getValue(),16,BigDecimal.ROUND_HALF_UP),10);
    			break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
    		default:
    				// The divisor is converted once for the zero test and again for the division;
    				// a zero converted value reports error 2 first.
    				if (right.toBigInteger().signum() == 0) {
    					ExprErr.goError(2L, null);
    				}
    				result.setObject(((BigInteger)left.getValue()).divide(right.toBigInteger()),9);
					break;
		}
	}

	protected void mod(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		if(!(right.getVt()<512)) return;
		switch (right.getVt()) {
    		case 9:
    				// BigInteger.mod always returns a non-negative value, for example -7 mod 3
    				// gives 2; a negative divisor is taken by its magnitude, and it throws
    				// ArithmeticException when the divisor is zero.
    				result.setObject(((BigInteger)left.getValue()).mod(((BigInteger)right.getValue()).abs()),9);
    			break;
    		case 5:
    				Util.mod(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
    		case 6:
    				Util.mod(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
    		case 10:
    				// The BigDecimal divisor is reduced to a double here, so the remainder comes
    				// from Util.mod on doubles, not from exact decimal arithmetic.
    				Util.mod(((BigInteger)left.getValue()).doubleValue(), ((BigDecimal)right.getValue()).doubleValue(),result);
    			break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
    		default:
    				// As in code 9, the divisor's magnitude is used, so 7 mod -3 gives 1 and -7
    				// mod -3 gives 2.
    				result.setObject(((BigInteger)left.getValue()).mod(right.toBigInteger().abs()),9);
					break;
		}
	}

    protected void and(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
        	if(!(right.getVt()<512)) return;
        	switch (right.getVt()) {
	    	case 9:
	    			// BigInteger.and works on two's-complement bits, so -1 and 6 gives 6.
	    			result.setObject(((BigInteger)right.getValue()).and(((BigInteger)left.getValue())),9);
	    		break;
	    	case 5:
	    			// Float and double operands are handed to Util.and instead of being combined
	    			// here.
	    			Util.and(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
	    	case 6:
	    			Util.and(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
	    	case 10:
	    			// The BigDecimal is truncated toward zero before the bitwise step, so 6 and
	    			// 3.9 is computed as 6 and 3, giving 2 with code 9.
	    			result.setObject(((BigInteger)left.getValue()).and(((BigDecimal)right.getValue()).toBigInteger()),9);
	    		break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
	    	default:
	    			result.setObject(((BigInteger)left.getValue()).and(right.toBigInteger()),9);
	    		break;
        	}
    }
    protected void or(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
        	if(!(right.getVt()<512)) return;
        	switch (right.getVt()) {
	    	case 9:
	    			result.setObject(((BigInteger)right.getValue()).or(((BigInteger)left.getValue())),9);
	    		break;
	    	case 5:
	    			Util.or(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
	    	case 6:
	    			Util.or(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
	    	case 10:
	    			// As in and, the BigDecimal is truncated first, so 4 or 1.7 gives 5.
	    			result.setObject(((BigInteger)left.getValue()).or(((BigDecimal)right.getValue()).toBigInteger()),9);
	    		break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
	    	default:
	    			result.setObject(((BigInteger)left.getValue()).or(right.toBigInteger()),9);
	    		break;
        	}
    }
    protected void xor(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
        	if(!(right.getVt()<512)) return;
        	switch (right.getVt()) {
	    	case 9:
	    			result.setObject(((BigInteger)right.getValue()).xor(((BigInteger)left.getValue())),9);
	    		break;
	    	case 5:
	    			Util.xor(((BigInteger)left.getValue()).floatValue(), ((Float)right.getValue()).floatValue(),result);
					break;
	    	case 6:
	    			Util.xor(((BigInteger)left.getValue()).doubleValue(), ((Double)right.getValue()).doubleValue(),result);
					break;
	    	case 10:
	    			// The BigDecimal is truncated first, so 5 xor 3.2 is computed as 5 xor 3,
	    			// giving 6.
	    			result.setObject(((BigInteger)left.getValue()).xor(((BigDecimal)right.getValue()).toBigInteger()),9);
	    		break;
            case 14:
            case 16:
            case 17:
            	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "epm-eb-spread"));
            	break;
	    	default:
	    			result.setObject(((BigInteger)left.getValue()).xor(right.toBigInteger()),9);
	    		break;
        	}
    }

}
