/*
 * Defines the operators for a null-typed left operand, where null acts as zero in arithmetic. Null
 * plus or minus null gives BigDecimal 0.0, null plus x copies x, and null minus x stores the
 * negation of x. Any product, and any quotient by a non-null divisor, is 0.0, while null divided
 * by null goes to ExprErr. Mod and and give the shared null variant, or gives right, and xor gives
 * a boolean.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;

class VarNull extends VarBase {

	@Override
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.isNull())
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
		else
			result.setVariant(right);
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.isNull())
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
		else
			right.negate(result);
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setBigDecimal(BigDecimal.valueOf(0.0D));

	}

	@Override
	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.isNull())
			ExprErr.goError(2L, null);
		else
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(Variant.nullVariant);

	}

	@Override
	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(Variant.nullVariant);

	}

	@Override
	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(right);

	}

	@Override
	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// The xor result is true exactly when right's type code is not 0.
		result.setBoolean(right.getVt() != 0);
	}
}
