/*
 * Abstract table of the eight binary operations on variants; each subclass implements them,
 * reading left and right and writing the outcome into result.
 */
package kd.epm.eb.ebSpread.common.variant;

abstract class VarBase {
	/**
	 * Operations return nothing; the result variant is their only output, and any of them may
	 * raise SyntaxErrorException.
	 */
	protected abstract void add(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void and(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void or(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException;
}
