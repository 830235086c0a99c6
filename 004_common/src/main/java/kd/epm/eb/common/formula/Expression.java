/*
 * Base node of a binary arithmetic tree, holding the operator text, left and right children, and
 * an ExpressionContext. calculate hands the context to both children and then calls getResult,
 * which subclasses override to combine the children's results. Each child's calculate repeats the
 * hand-down, so a context set on the root reaches every node.
 */
package kd.epm.eb.common.formula;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class Expression  implements  Iexpression, Serializable {

    private String operation;

    private Iexpression leftExpr;

    private Iexpression rightExpr;

    ExpressionContext context;

    public Expression(Iexpression leftExpr, Iexpression rightExpr,String operation) {
        this.leftExpr = leftExpr;
        this.rightExpr = rightExpr;
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public Iexpression getLeftExpr() {
        return leftExpr;
    }

    public Iexpression getRightExpr() {
        return rightExpr;
    }

    /**
     * Returns null here, so calculate on a plain Expression yields null.
     */
    protected BigDecimal getResult(){
        return null;
    }

    public BigDecimal calculate() {
        if(leftExpr!=null){
            leftExpr.setContext(context);
        }
        if(rightExpr!=null){
            rightExpr.setContext(context);
        }
        return getResult();
    }

    /**
     * Throws a business exception when no context has been set, instead of returning null.
     */
    public ExpressionContext getContext(){
        if(context==null){
            throw new KDBizException(ResManager.loadKDString("请先设置上下文", "Expression_1", "epm-eb-common", new Object[0]));
        }
        return context;
    }

    public void setContext(ExpressionContext context) {
        this.context = context;
    }


    /**
     * Needs both children to be non-null, and leaf subclasses override it. For example, 1+2*3
     * prints as (1+(2*3)).
     */
    public String toString(){
        return "(" + this.leftExpr.toString()
                +this.getOperation()
                +this.rightExpr.toString()
                +")";
    }

}
