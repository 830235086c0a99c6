/*
 * Base calculator for formula functions: setArgs supplies the evaluated arguments, then getResult
 * checks the argument count and delegates to calculate. Subclasses override calculate and
 * getCurOperate, and a non-null operation turns on the count check.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;

public class FunctionCalculate {
    private List<BigDecimal> args;

    public List<BigDecimal> getArgs() {
        return args;
    }

    public void setArgs(List<BigDecimal> args) {
        this.args = args;
    }

    /**
     * Call setArgs first; the count check reads args.size().
     */
    public BigDecimal getResult(){
        checkArgValid();
        return calculate();
    }

    protected BigDecimal calculate() {
        return BigDecimal.ZERO;
    }

    private void checkArgValid(){
        FunOperationEnum curOperate = getCurOperate();
        if(curOperate == null){
            return;
        }
        // For example, an operation that declares two arguments but receives three raises a
        // localized business error naming the expression, 2 and 3.
        if(curOperate.getArgSize() != args.size()){
            throw new KDBizException(ResManager.loadResFormat("函数%1参数数量不正确：需要%2，实际%3", "FunctionCalculate_0", "epm-eb-common", curOperate.getExpress(), curOperate.getArgSize(), args.size()));
        }
    }

    protected FunOperationEnum getCurOperate(){
        return null;
    }

}
