/*
 * Arithmetic for a left operand that holds a BigDecimal, chosen by the right operand's type code.
 * Each operator either raises a runtime error through ExprErr or stores its outcome in result,
 * mostly as a BigDecimal under code 10. Add, subtract, multiply and divide share one guard and
 * reject codes 14, 16 and 17, while the bitwise operators reject every input.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

class VarBigDecimal extends VarBase {
	@Override
	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// Right type codes of 512 or more return at once and leave result unset.
		if (right.getVt() >= 512) {
			return;
		}
		// The cast keeps only the low byte, so a code such as 266 is dispatched as 10.
		switch ((byte) right.getVt()) {
		case 11 :
			// Both operands are tried as numbers first. If either fails, left's text is joined
			// with right's String value and typed 11.
			Variant vleft = new Variant();
			Variant vright = new Variant();
			if (left.isNumeric(vleft) && right.isNumeric(vright))
				result.setVariant(vleft.add(vright));
			else
				result.setObject(left.toString().concat((String) right.getValue()), 11);
			break;
		case 14 :
		case 16 :
		case 17 :
			ExprErr.goError(64L,
					ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
			break;
		default :
			// Any other right type is converted with toBigDecimal, and left's value is cast
			// straight to BigDecimal.
			BigDecimal ret = ((BigDecimal) left.getValue()).add(right.toBigDecimal());
			result.setObject(ret, 10);
		}
	}

	@Override
	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.getVt() >= 512) {
			return;
		}
		switch ((byte) right.getVt()) {
		case 14 :
		case 16 :
		case 17 :
			ExprErr.goError(64L,
					ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
			break;
		default :
			BigDecimal ret = ((BigDecimal) left.getValue()).subtract(right.toBigDecimal());
			result.setObject(ret, 10);
		}
	}

	@Override
	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.getVt() >= 512) {
			return;
		}
		switch ((byte) right.getVt()) {
		case 14 :
		case 16 :
		case 17 :
			ExprErr.goError(64L,
					ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
			break;
		default :
			BigDecimal ret = ((BigDecimal) left.getValue()).multiply(right.toBigDecimal());
			result.setObject(ret, 10);
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.getVt() >= 512) {
			return;
		}
		switch ((byte) right.getVt()) {
		case 14 :
		case 16 :
		case 17 :
			ExprErr.goError(64L,
					ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
			break;
		default :
			BigDecimal r = right.toBigDecimal();
			// A zero divisor, such as 0.00, raises error 2 before dividing.
			if (r.signum() == 0) {
				ExprErr.goError(2L, null);
			}
			BigDecimal dividend = (BigDecimal) left.getValue();
			BigDecimal divisor = right.toBigDecimal();

			// results also are BigDecimal
			BigDecimal ret = dividend.divide(divisor, 16, BigDecimal.ROUND_HALF_UP);
			result.setObject(ret, 10);
		}
	}

	@Override
	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// Modulo goes through double, so it loses BigDecimal precision. A zero divisor raises
		// error 2 before the NaN result would reach BigDecimal.valueOf.
		if (right.doubleValue() == 0) {
			ExprErr.goError(2L, null);
		}
		// Java's double remainder takes the sign of the dividend, so -7 % 3 gives -1.0 and 7.5 % 2
		// gives 1.5.
		double db = left.doubleValue() % right.doubleValue();
		result.setObject(BigDecimal.valueOf(db), 10);
	}

	@Override
	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// Bitwise operators raise error 64 whatever the right operand is.
		ExprErr.goError(64L,
				ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
	}

	@Override
	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L,
				ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
	}

	@Override
	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L,
				ResManager.loadKDString("不支持该数据类型运算","Variant_2", "epm-eb-spread")); // 运行时错误
	}
}
