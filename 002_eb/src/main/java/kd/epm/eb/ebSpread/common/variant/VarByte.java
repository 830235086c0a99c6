/*
 * Implements binary arithmetic and bitwise operators for a Variant whose value is a Byte, choosing
 * the result type from the right operand's type code. Each method unboxes the left byte into a
 * sign-extended int, then switches on right.getVt(). Char, boolean, Date and long operands go
 * through Util helpers, while BigInteger and BigDecimal operands are computed with those classes
 * and stored through result.setObject with code 9 or 10. A nested Variant is unwrapped and the
 * operation is dispatched again. Unsupported codes report an error through ExprErr.goError.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * Package-private subclass of VarBase that overrides its protected operator hooks; each hook
 * writes its outcome into the result Variant instead of returning it.
 */
class VarByte extends VarBase
{			
	@Override
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		// byteValue widens with sign, so a byte of -1 becomes int -1 rather than 255, and every
		// Util call and BigInteger.valueOf below sees that signed value.
		int leftval = ((Byte)left.getValue()).byteValue();
		// Only codes below 512 are handled; for larger codes no branch runs, no error is raised
		// and result keeps whatever it held.
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				// A char takes part as its UTF-16 code, so byte 1 plus 'A' passes 1 and 65 to
				// Util.add.
				Util.add(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval = Util.booleanToInt((Boolean) right.getValue());
				Util.add(leftval, rightval, result);
				break;
			}
			case 9:
				// Addition commutes, so the byte is added onto the BigInteger, and the sum keeps
				// code 9: byte 3 plus 10 gives BigInteger 13.
				result.setObject(((BigInteger)right.getValue()).add(BigInteger.valueOf(leftval)), 9);
				break;
			case 10:
				result.setObject(((BigDecimal)right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
				break;
			case 11:
				// A String right operand is parsed as a BigDecimal, so "2.5" plus byte 3 yields
				// BigDecimal 5.5 with code 10, while non-numeric text makes the BigDecimal
				// constructor throw NumberFormatException.
				result.setObject(new BigDecimal((String)right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
				break;
			case 12:
				// A Date takes part as its epoch milliseconds from getTime.
				Util.add(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.add(leftval, right.longValue(), result);
				break;
			case 15:
			{
				// Code 15 wraps another Variant, so the operation runs again with that inner
				// Variant as the right operand, writing into the same result.
				left.add((Variant)right.getValue(), result);
				break;
			}
			default:
				// Any other code below 512 reports error 64 with the localized message key
				// Variant_0.
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.subtract(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval = Util.booleanToInt((Boolean) right.getValue());
				Util.subtract(leftval, rightval, result);
				break;
			}
			case 9:
				// Operand order matters here because the byte is the minuend, so byte 5 minus
				// BigInteger 8 gives BigInteger -3.
				result.setObject(BigInteger.valueOf(leftval).subtract((BigInteger)right.getValue()), 9);
				break;
			case 10:
				result.setObject(BigDecimal.valueOf(leftval).subtract((BigDecimal)right.getValue()), 10);
				break;
			case 11:
				result.setObject(BigDecimal.valueOf(leftval).subtract(new BigDecimal((String)right.getValue())), 10);
				break;
			case 12:
				// Util.subtract receives the byte and the date's epoch milliseconds, in that
				// order.
				Util.subtract(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.subtract(leftval, right.longValue(), result);
				break;
			case 15:
			{
				left.subtract((Variant)right.getValue(), result);
				break;
			}
			default:
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.multiply(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval= Util.booleanToInt((Boolean) right.getValue());
				Util.multiply(leftval, rightval, result);
				break;
			}
			case 9:
				// Multiplying by BigInteger 0 still yields a BigInteger, with code 9, not a small
				// integer type.
				result.setObject(BigInteger.valueOf(leftval).multiply((BigInteger)right.getValue()), 9);
				break;
			case 10:
				result.setObject(BigDecimal.valueOf(leftval).multiply((BigDecimal)right.getValue()), 10);
				break;
			case 11:
				result.setObject(BigDecimal.valueOf(leftval).multiply(new BigDecimal((String)right.getValue())), 10);
				break;
			case 12:
				Util.multiply(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.multiply(leftval, right.longValue(), result);
				break;
			case 15:
			{
				left.multiply((Variant)right.getValue(), result);
				break;
			}
			default:
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		// With a byte on the left, division is never computed here: every call reports error 128
		// with key Variant_1, whatever the right operand is.
		ExprErr.goError( 128L,
				ResManager.loadKDString("错误调用","Variant_1",
						"epm-eb-spread", new Object[0]));
	}

	
	@Override
	protected void mod(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.mod(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval= Util.booleanToInt((Boolean) right.getValue());
				Util.mod(leftval, rightval, result);
				break;
			}
			case 9:
				// This computes left mod right, like the other cases; remainder
				// throws ArithmeticException when the right operand is zero.
				result.setObject(BigInteger.valueOf(leftval).remainder((BigInteger)right.getValue()), 9);
				break;
			// 对于 BigDecimal 类型, 先导致到 double 类型
			case 10: 
				// Util.mod receives the double, so byte 7 mod BigDecimal 2.5 is handled as 7 and
				// 2.5.
				Util.mod(leftval, right.doubleValue(), result);
				break;
			case 11:
			{
				Variant vright = new Variant();
				// When isNumeric returns true, it has filled vright with a numeric form of the
				// string, and the recursive mod then dispatches on vright's type code.
				if( right.isNumeric(vright) )
				{
					mod(left, vright, result);
				}
				else
				{
					// Text that isNumeric rejects reports error 64 rather than being parsed.
					ExprErr.goError(64L,
							ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
									"epm-eb-spread", new Object[0]));
				}
				break;
			}
			case 12:
				Util.mod(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.mod(leftval, right.longValue(), result);
				break;
			case 15:
			{
				left.mod((Variant)right.getValue(), result);
				break;
			}
			default:
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void and(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.and(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval= Util.booleanToInt((Boolean) right.getValue());
				Util.and(leftval, rightval, result);
				break;
			}
			case 9:
				// BigInteger.valueOf keeps the byte's sign, so byte -1 acts as all one bits: -1
				// AND BigInteger 6 gives 6.
				result.setObject(((BigInteger)right.getValue()).and(BigInteger.valueOf(leftval)), 9);
				break;
			case 10:
				// toBigInteger truncates the decimal toward zero before the AND, so byte 3 AND 5.9
				// becomes 3 & 5 = 1, stored with code 9.
				result.setObject(((BigDecimal)right.getValue()).toBigInteger().and(BigInteger.valueOf(leftval)), 9);
				break;
			case 11:
				// Strings are parsed as integer text by the BigInteger constructor; a fractional
				// string such as "1.5" makes it throw NumberFormatException.
				result.setObject(new BigInteger((String)right.getValue()).and(BigInteger.valueOf(leftval)), 9);
				break;
			case 12:
				Util.and(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				// longValue converts the right operand before Util.and, so the AND runs on the
				// sign-extended byte and that long.
				Util.and(leftval, right.longValue(), result);
				break;
			case 15:
			{
				left.and((Variant)right.getValue(), result);
				break;
			}
			default:
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void or(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.or(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval= Util.booleanToInt((Boolean) right.getValue());
				Util.or(leftval, rightval, result);
				break;
			}
			case 9:
				result.setObject(((BigInteger)right.getValue()).or(BigInteger.valueOf(leftval)), 9);
				break;
			case 10:
				// The decimal is truncated first, so byte 1 OR 4.7 gives 1 | 4 = 5, stored with
				// code 9.
				result.setObject(((BigDecimal)right.getValue()).toBigInteger().or(BigInteger.valueOf(leftval)), 9);
				break;
			case 11:
				// Integer text only: "12" OR byte 3 gives BigInteger 15.
				result.setObject(new BigInteger((String)right.getValue()).or(BigInteger.valueOf(leftval)), 9);
				break;
			case 12:
				Util.or(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.or(leftval, right.longValue(), result);
				break;
			case 15:
			{
				left.or((Variant)right.getValue(), result);
				break;
			}
			default:
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		int leftval = ((Byte)left.getValue()).byteValue();
		if( right.getVt() < 512 )
		{
			switch(right.getVt())
			{
			case 7:
				Util.xor(leftval, ((Character)right.getValue()).charValue(), result);
				break;
			case 8:
			{
				int rightval= Util.booleanToInt((Boolean) right.getValue());
				Util.xor(leftval, rightval, result);
				break;
			}
			case 9:
				result.setObject(((BigInteger)right.getValue()).xor(BigInteger.valueOf(leftval)), 9);
				break;
			case 10:
				// Truncation applies here too, so byte 6 XOR 3.2 becomes 6 ^ 3 = 5 with code 9.
				result.setObject(((BigDecimal)right.getValue()).toBigInteger().xor(BigInteger.valueOf(leftval)), 9);
				break;
			case 11:
				result.setObject(new BigInteger((String)right.getValue()).xor(BigInteger.valueOf(leftval)), 9);
				break;
			case 12:
				// XOR with a Date combines the byte with the date's epoch milliseconds inside
				// Util.xor.
				Util.xor(leftval, ((Date)right.getValue()).getTime(), result);
				break;
			case 13:
				Util.xor(leftval, right.longValue(), result);
				break;
			case 15:
			{
				// A wrapped Variant is unwrapped and XOR runs again against its contents.
				left.xor((Variant)right.getValue(), result);
				break;
			}
			default:
				// Codes below 512 that are not listed report error 64, as in every other operator
				// here.
				ExprErr.goError(64L,
						ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
								"epm-eb-spread", new Object[0]));
			}
		}
	}
	
	
}
