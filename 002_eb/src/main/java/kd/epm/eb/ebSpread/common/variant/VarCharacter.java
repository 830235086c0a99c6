/*
 * Implements the operators for a left operand holding a char. The right operand is read through
 * charValue, the operation runs in int, and the outcome is cast back to char and stored with
 * setChar, so every result wraps into the range 0 to 65535. Division and remainder report a zero
 * divisor through error 2 instead of computing. When the right operand's tag is 512 or above, no
 * branch runs and result keeps its previous value.
 */
package kd.epm.eb.ebSpread.common.variant;

class VarCharacter extends VarBase
{
	@Override
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			// Wrap example: 'A' (65) plus a right value of 65535 gives 65600, which the cast
			// reduces to 64.
			result.setChar((char)(leftval+rightval));// 溢出
		}
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			// A negative difference wraps too: 'A' minus 'B' is -1, which is stored as char 65535.
			result.setChar((char)(leftval-rightval));// 溢出
		}
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			// The int product is cut to its low 16 bits, so 300 times 300 (90000) stores char
			// 24464.
			result.setChar((char)(leftval*rightval));// 溢出
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			if( rightval == 0 )
			{
				ExprErr.goError( 2L, null);
			}
			else
			{
				// Integer division truncates, so 'd' (100) divided by 7 stores char 14.
				result.setChar((char)(leftval/rightval));
			}
		}
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			if( rightval == 0 )
			{
				ExprErr.goError( 2L, null);
			}
			else
			{
				// The remainder is never negative here, because both chars are unsigned: 100 % 7
				// stores char 2.
				result.setChar((char)(leftval%rightval));
			}
		}
	}

	@Override
	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			// The bitwise results always fit in 16 bits, so the cast loses nothing for and, or and
			// xor.
			result.setChar((char)(leftval&rightval));
		}
	}

	@Override
	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			result.setChar((char)(leftval|rightval));
		}
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException
	{
		char leftval = ((Character)left.getValue()).charValue();
		if( right.getVt() < 512 )
		{
			char rightval = right.charValue();
			result.setChar((char)(leftval^rightval));
		}
	}
}
