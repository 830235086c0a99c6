/*
 * Forwards each operator on a reference-typed left operand to the Variant it points at. Every
 * method calls left.getVariant() and runs the same operation on that inner Variant with the
 * original right and result. Dispatch therefore repeats on the referenced value's own type, and a
 * chain of references unwinds one level per call.
 */
package kd.epm.eb.ebSpread.common.variant;

/**
 * Only the left side is unwrapped; right is passed on unchanged, so the class chosen by the
 * dereferenced left handles whatever right holds.
 */
class VarReferences extends VarBase {

    @Override
    protected void add(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        // A null from getVariant() throws NullPointerException here before any arithmetic happens.
        left.getVariant().add(right,result);
    }

    @Override
    protected void subtract(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().subtract(right,result);
    }

    @Override
    protected void multiply(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().multiply(right,result);
    }

    @Override
    protected void divide(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().divide(right,result);
    }

    @Override
    protected void mod(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().mod(right,result);
    }

    @Override
    protected void and(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().and(right,result);
    }

    @Override
    protected void or(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().or(right,result);
    }

    @Override
    protected void xor(Variant left, Variant right, Variant result)
        throws SyntaxErrorException {
        left.getVariant().xor(right,result);
    }
}
