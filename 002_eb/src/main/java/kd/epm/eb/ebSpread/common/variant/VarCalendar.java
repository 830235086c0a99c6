/*
 * Implements the operators for a left operand holding a Calendar by moving between Calendar and
 * BigDecimal through Variant.calendarToDecimal and Variant.decimalToCalender. Add yields a
 * Calendar tagged 13, while subtract and divide yield a BigDecimal tagged 10. Multiply and mod
 * yield a Calendar only when the right operand is a number and a BigDecimal otherwise. Every
 * bitwise operation raises error 64.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;
import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;

class VarCalendar extends VarBase
{

	@Override
	protected void add(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		Calendar cal = (Calendar)left.getValue();
		// The right operand is read through toBigDecimal whatever its tag, so it is added in the
		// same decimal units that calendarToDecimal produces.
		BigDecimal bd = Variant.calendarToDecimal(cal).add(right.toBigDecimal());
		result.setObject(Variant.decimalToCalender(bd),
				13);
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		// 返回相差的天数
		Calendar cal = (Calendar)left.getValue();
		BigDecimal bd = Variant.calendarToDecimal(cal).subtract(right.toBigDecimal());
		result.setObject(bd, 10);
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		BigDecimal days = left.toBigDecimal().multiply(right.toBigDecimal());
		// Rounds to seven decimal places, half-up, before any conversion: 1.23456785 becomes
		// 1.2345679.
		days = days.setScale(7, BigDecimal.ROUND_HALF_UP);
		if( right.isNumber() )
		{
			result.setObject(Variant.decimalToCalender(days), 13);
		}
		else
		{
			result.setObject(days, 10);
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		BigDecimal bdRight = right.toBigDecimal();
		// Zero is tested on the double form, so a BigDecimal zero of any scale, such as 0.000, is
		// reported through error 2.
		if( bdRight.doubleValue() == 0 )
		{
			ExprErr.goError( 2L, null);
		}
		// The quotient keeps seven decimals, rounded half-up: 1 divided by 3 gives 0.3333333.
		BigDecimal days = left.toBigDecimal().divide(bdRight, 7, BigDecimal.ROUND_HALF_UP);
		result.setObject(days, 10);
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		double dfRight = right.doubleValue();
		// compareTo ignores scale, so 0.0 and 0 both count as a zero divisor.
		if( BigDecimal.valueOf(dfRight).compareTo(BigDecimal.ZERO)== 0 )
		{
			ExprErr.goError( 2L, null);
		}
		else
		{
			// The remainder comes from double %, whose sign follows the dividend: 10.5 % 3 gives
			// 1.5 and -10.5 % 3 gives -1.5.
			BigDecimal bd = BigDecimal.valueOf( left.doubleValue() % dfRight);
			if( right.isNumber() )
			{
				result.setObject(Variant.decimalToCalender(bd), 13);
			}
			else
			{
				result.setObject(bd,10);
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
