/*
 * Implements the ABS formula function: it returns the absolute value of its first argument and
 * reports ABS as its operation.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;

import kd.epm.eb.common.analysereport.constants.FunOperationEnum;

public class AbsFunctionCalculate extends FunctionCalculate {
    @Override
    protected BigDecimal calculate() {
        // Only the first argument is read, so there must be at least one; any others are ignored.
        BigDecimal arg = getArgs().get(0);
        double abs = Math.abs(arg.doubleValue());
        return BigDecimal.valueOf(abs);
    }

    @Override
    protected FunOperationEnum getCurOperate() {
        return FunOperationEnum.ABS;
    }
}
