package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A function that yields members of one dimension: a single member, or a set such as the
 * descendants or siblings of a member.
 */
public abstract class SetFun extends AbstractFun {

    /**
     * Number of the dimension the members belong to.
     */
    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.MemberSet;
    }

    /**
     * Member sets have no form in a multidimensional (Shrek) expression.
     */
    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }
}
