/*
 * Wraps a fetched value with a type code derived from its class: null or Number gives 1, String
 * gives 2, Date gives 3, and anything else gives -1. setError stores a message with -1.
 */
package kd.epm.eb.common.formula;

import java.util.Date;

/**取数结果
 */
public class FormulaResult{

    private Object v;
    private int type;

    public FormulaResult(Object v) {
        setV(v);
    }

    /**
     * Skips updateType, so type stays 0 until setV or setError is called, whereas new
     * FormulaResult(null) gets 1.
     */
    public FormulaResult(){

    }

    public Object getV() {
        return v;
    }

    public int getType() {
        return type;
    }

    public final void setV( final Object v ) {
        this.v=v;
        updateType();
    }

    private void updateType() {
        if(v==null){
            type=1;
        }else{
            if(v instanceof String){
                type=2;
            }else if(v instanceof Number){
                type=1;
            }else if(v instanceof Date){
                type=3;
            }else{
                type=-1;
            }
        }
    }

    public static FormulaResult newErrorResult(String errorInfo) {
        FormulaResult formulaResult = new FormulaResult();
        formulaResult.setError(errorInfo);
        return formulaResult;
    }

    /**
     * An error message and a plain string value differ only in type: -1 versus 2.
     */
    public void setError(String errorInfo) {
        this.v = errorInfo;
        this.type = -1;
    }



}
