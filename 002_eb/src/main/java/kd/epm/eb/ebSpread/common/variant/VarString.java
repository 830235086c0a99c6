/*
 * Implements the binary operators for a left operand that holds a String. Each method first tries
 * to convert both operands to numbers with isNumeric, each into a fresh Variant. When both
 * succeed, it runs the same operator on the converted values and copies the outcome into result
 * with setVariant. Only add and subtract have a text fallback, concatenation and removal. The
 * other operators report error code 64 with message key Variant_2 when either side does not
 * convert.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.ebSpread.common.util.StringUtil;

class VarString extends VarBase
{

    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        // The && short-circuits, so right is converted only after left succeeds. If both convert,
        // for example "2" and "3", the converted copies are added as numbers instead of forming
        // "23". Otherwise a String right side is concatenated directly and any other type through
        // its toString, so "ab" plus "cd" gives "abcd" under code 11.
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.add(vright));
        else if(right.getVt()==11)
            result.setObject(((String)left.getValue()).concat((String)right.getValue()), 11);
        else
            result.setObject(((String)left.getValue()).concat(right.toString()), 11);
    }
    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        // The text removal runs whenever either side fails to convert. A right operand that is not
        // a String is matched in its toString form.
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.subtract(vright));
        else{
            // Non-numeric operands: remove every occurrence of the right text from the left string
            if(right.getVt()==11)
                result.setObject(StringUtil.replace((String)left.getValue(), (String)right.getValue(), ""), 11); //$NON-NLS-1$
            else
                result.setObject(StringUtil.replace((String)left.getValue(), right.toString(), ""), 11); //$NON-NLS-1$
        }
    }
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        // Multiplication and the operators below have no text meaning. A failed conversion on
        // either side goes to ExprErr.goError and result is not set by this method.
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.multiply(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));//$NON-NLS-1$
    }

    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.divide(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));       //$NON-NLS-1$   
    }
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.mod(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));  //$NON-NLS-1$

    }
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.and(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));  //$NON-NLS-1$

    }
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.or(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));  //$NON-NLS-1$
    }
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if(left.isNumeric(vleft) && right.isNumeric(vright))
            result.setVariant(vleft.xor(vright));
        else
            ExprErr.goError(64L, ResManager.loadKDString( "不支持该数据类型运算", "Variant_2", "epm-eb-spread", new Object[0]));       //$NON-NLS-1$

    }

}
