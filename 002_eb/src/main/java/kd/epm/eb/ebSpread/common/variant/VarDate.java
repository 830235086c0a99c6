/*
 * Implements the operators for a left operand holding a java.util.Date. Add and subtract work in
 * calendar form: they convert the Date with Variant.localDateToCalendar and calendarToDecimal,
 * apply the right operand's BigDecimal value, and return a Calendar tagged 13. Multiply, divide
 * and mod instead work on raw epoch milliseconds combined with right.longValue and return a Date
 * tagged 12. Every bitwise operation raises error 64.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

class VarDate extends VarBase
{

	@Override
	protected void add(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		// The Date is converted to a Calendar before its decimal form is taken, so arithmetic uses
		// the same units as VarCalendar.
		BigDecimal bdLeft = Variant.calendarToDecimal(Variant.localDateToCalendar((Date)left.getValue()));
		BigDecimal bd = bdLeft.add(right.toBigDecimal());
		result.setObject(Variant.decimalToCalender(bd),
				13);
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		BigDecimal bdLeft = Variant.calendarToDecimal(Variant.localDateToCalendar((Date)left.getValue()));
		BigDecimal bd = bdLeft.subtract(right.toBigDecimal());
		result.setObject(Variant.decimalToCalender(bd),
				13);
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		// The product of milliseconds and longValue is plain long arithmetic, so a large factor
		// wraps silently past Long.MAX_VALUE.
		long leftval = ((Date)left.getValue()).getTime() * right.longValue();
		// When result already carries tag 12, its existing Date object is changed with setTime
		// instead of a new one being allocated, so anything else holding that same Date sees the
		// new time.
		if( result.getVt() == 12 )
		{
			((Date)result.getValue()).setTime(leftval);
		}
		else
		{
			result.setObject( new Date(leftval), 12);
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		long rightval = right.longValue();
		// The zero check comes before the division because long division by zero throws
		// ArithmeticException.
		if( rightval == 0 )
		{
			ExprErr.goError( 2L, null);
		}
		else
		{
			// Long division truncates toward zero: 1000 ms divided by 3 gives 333 ms.
			long leftval = ((Date)left.getValue()).getTime() / rightval;
			if( result.getVt() == 12 )
			{
				((Date)result.getValue()).setTime(leftval);
			}
			else
			{
				result.setObject( new Date(leftval), 12);
			}
		}
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		long rightval = right.longValue();
		if( rightval == 0 )
		{
			ExprErr.goError( 2L, null);
		}
		else
		{
			// Takes the remainder of the millisecond count: 1000 % 300 leaves a Date 100 ms after
			// the epoch.
			long leftval = ((Date)left.getValue()).getTime() % rightval;
			if( result.getVt() == 12 )
			{
				((Date)result.getValue()).setTime(leftval);
			}
			else
			{
				result.setObject( new Date(leftval), 12);
			}
		}
	}

	@Override
	protected void and(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持该数据类型运算", "Variant_2",
				"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void or(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持该数据类型运算", "Variant_2",
				"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持该数据类型运算", "Variant_2",
				"epm-eb-spread", new Object[0]));
	}

	
	
}
