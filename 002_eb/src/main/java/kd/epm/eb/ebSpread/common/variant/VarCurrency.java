/*
 * Rejects every operator for a left operand of this kind. Each of the eight overrides ignores its
 * operands, leaves result unwritten, and calls ExprErr.goError with code 64 and the localized
 * message keyed Variant_3 from the epm-eb-spread resource group.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds no fields and shares no state, so support for one operator can be added by replacing that
 * single override without touching the others.
 */
class VarCurrency extends VarBase
{
	/**
	 * Unlike VarByte, no method here inspects right.getVt(), so even a right operand tagged 15 is
	 * rejected without being unwrapped.
	 */
	@Override
	protected void add(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void and(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void or(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result)
			throws SyntaxErrorException
	{
		ExprErr.goError(64L, 
				ResManager.loadKDString("不支持Currency数据类型的运算", "Variant_3",
						"epm-eb-spread", new Object[0]));
	}
}
