/*
 * Checks whether a string reads as a plain number. After trimming it must be non-empty, have an
 * optional leading minus, and contain only digits, decimal points that are not the last character,
 * and a percent sign only as the final character.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

public class NumberProxy
{
	public static boolean check(String numericStr)
	{
		if(numericStr == null)
		{
			return false;
		}

		String _numericStr = numericStr.trim();

		if(_numericStr.length() == 0)
		{
			return false;
		}

		boolean isMinus = false;
		if(_numericStr.startsWith("-"))
		{
			isMinus = true;
		}

		int index = isMinus ? 1 : 0;

		int dianCount = 0;

		int in = _numericStr.length();
		for(int i = index;i < in;i++)
		{
			char _char = _numericStr.charAt(i);
			if(Character.isDigit(_char))
			{
				continue;
			}
			else if('.' == _char && (i != (_numericStr.length() - 1)))
			{
				dianCount++;
			}
			else if('%' == _char && (i == (_numericStr.length() - 1)))
			{
				// a trailing percent sign is allowed
			}
			else
			{
				return false;
			}
		}

		// Only one decimal point may appear: "12.5%" passes with one, while "1.2.3" reaches this
		// test with two and fails.
		if(dianCount < 2)
		{
			return true;
		}

		return false;
	}
}
