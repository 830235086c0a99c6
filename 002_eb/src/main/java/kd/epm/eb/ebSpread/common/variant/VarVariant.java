/*
 * Handles a left operand that wraps another Variant. Each operator takes the inner Variant from
 * left.getValue() and calls the same operator on it with the unchanged right operand and result,
 * so the operation is dispatched again from the wrapped value. Each extra level of nesting costs
 * one more call.
 */
package kd.epm.eb.ebSpread.common.variant;

class VarVariant extends VarBase
{

    @Override
    protected void add(Variant left, Variant right, Variant result)throws SyntaxErrorException {
        // The cast expects the stored value to be a Variant. Any other object throws
        // ClassCastException before the operator runs.
        Variant var = (Variant)left.getValue();
        var.add(right,result);
    }
    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.subtract(right,result);
    }
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.multiply(right,result);
    }
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.divide(right,result);
    }
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.mod(right,result);
    }
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.and(right,result);
    }
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.or(right,result);
    }
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant var = (Variant)left.getValue();
        var.xor(right,result);
    }

}
