/*
 * Formula node that applies a named function to a list of argument nodes, both when rendering the
 * formula as text and when computing its value. Rendering writes the function expression followed
 * by each argument's text, and calculation evaluates every argument on its own. It then hands the
 * list of argument values to a FunctionCalculate instance built from the class that the operation
 * enum supplies.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

public class FunFormulaNode extends FormulaNode {

    private FunOperationEnum funOperation;
    /**
     * Argument nodes in call order; their order is kept in both the rendered text and the value
     * list passed to the calculator.
     */
    private List<FormulaNode> funArgs =  new ArrayList<>(16);

    public FunOperationEnum getFunOperation() {
        return funOperation;
    }

    public void setFunOperation(FunOperationEnum funOperation) {
        this.funOperation = funOperation;
    }

    public List<FormulaNode> getFunArgs() {
        return funArgs;
    }

    public void setFunArgs(List<FormulaNode> funArgs) {
        this.funArgs = funArgs;
    }

    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        // Produces e.g. @function{EXPR(a,b)} for two arguments, or @function{EXPR()} when there
        // are none; funOperation must be set or getExpress fails.
        formulaString.append("@function{");
        formulaString.append(funOperation.getExpress()).append("(");
        if(funArgs.size() != 0){
            formulaString.append(funArgs.stream().map(FormulaNode::toString).collect(Collectors.joining(",")));
        }
        formulaString.append(")}");
    }

    @Override
    protected BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues,int calDigit) {

        List<BigDecimal> argValues = new ArrayList<>(16);
        DimGroupResult dimGroupResult;
        for (FormulaNode funArgNode : funArgs) {
            // A fresh DimGroupResult per argument keeps each argument's value separate, and PLUS
            // starts it as a plain value rather than combining it with the previous one.
            dimGroupResult = new DimGroupResult();
            funArgNode.calculate(dimGroupValues, dimGroupResult, LogicOperationEnum.PLUS,calDigit);
            argValues.add(dimGroupResult.getResult());
        }
        //TODO 此处最好换成缓存的functionCalculate 节约实例化的时间
        FunOperationEnum funOperation = getFunOperation();
        // A new calculator is created on every evaluation, so calculator instances hold no state
        // between calls; with two arguments that evaluate to 3 and 4, the calculator receives the
        // list [3, 4].
        Class<? extends FunctionCalculate> calculateClass = funOperation.getCalculateClass();
        FunctionCalculate functionCalculate = TypesContainer.createInstance(calculateClass);
        functionCalculate.setArgs(argValues);
        return functionCalculate.getResult();
    }

}
