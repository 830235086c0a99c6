/*
 * A formula node that wraps a nested formula chain, acting as one operand in the outer chain. The
 * inner chain is computed on its own, and its result is then combined with the outer running total
 * by FormulaNode.calculate.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

public class CalculateFormulaNode extends FormulaNode {
    private FormulaNode innerNode;

    public FormulaNode getInnerNode() {
        return innerNode;
    }

    public void setInnerNode(FormulaNode innerNode) {
        this.innerNode = innerNode;
    }

    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        FormulaNode innerNode = this.getInnerNode();
        // Without an inner node, only this node's brackets and operator are written.
        if(innerNode == null) {
            return;
        }
        formulaString.append(this.getInnerNode().toString());
    }

    @Override
    public BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        FormulaNode innerNode = getInnerNode();
        if(innerNode == null) {
            return BigDecimal.ZERO;
        }
        // A fresh result starts at ZERO and PLUS is applied first, so the inner chain's first
        // value becomes its start. For example, inner 3 * 4 gives 0+3=3, then 3*4=12.
        DimGroupResult dimGroupResult = new DimGroupResult();
        innerNode.calculate(dimGroupValues, dimGroupResult, LogicOperationEnum.PLUS, calDigit);
        return dimGroupResult.getResult();
    }
}
