/*
 * Rejects every operator when this handler is chosen: each of the eight overrides reports error
 * code 64 through ExprErr.goError. None of them reads either operand or writes to result.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Has no fields or state; the message key is all that sets it apart from the unsupported-type path
 * in other handlers.
 */
class VarError extends VarBase {
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // Key Variant_4 names the VT_ERROR type itself, unlike Variant_0, which the other handlers
        // use for an unsupported right-hand type.
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }

    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L, ResManager.loadKDString("不支持VT_ERROR数据类型的运算", "Variant_4", "epm-eb-spread"));
    }
}
