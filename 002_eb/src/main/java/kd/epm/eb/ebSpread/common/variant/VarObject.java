/*
 * Rejects every operator when the left operand has an unrecognized value type. Each of the eight
 * overrides ignores both operands and the result Variant. Each goes straight to ExprErr.goError
 * with code 64 and the localized Variant_5 message about operations on unknown data types.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.bos.dataentity.resource.ResManager;

/**
 * No override writes to result, so the only effect of calling one is whatever ExprErr.goError does
 * with the message.
 */
class VarObject extends VarBase {

	@Override
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// The text is loaded through ResManager under key Variant_5 in the epm-eb-spread resource
		// set, so changes to the wording belong in that resource rather than here.
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5", "epm-eb-spread", new Object[0]));
	}
}
