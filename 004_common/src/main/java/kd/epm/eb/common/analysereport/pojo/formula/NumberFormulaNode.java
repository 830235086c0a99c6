/*
 * Leaf formula node for a constant: it renders as its BigDecimal text and evaluates to that same
 * value, ignoring dimension values and calDigit.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.Map;

public class NumberFormulaNode extends FormulaNode{
    private BigDecimal numericalValue;

    public BigDecimal getNumericalValue() {
        return numericalValue;
    }

    public void setNumericalValue(BigDecimal numericalValue) {
        this.numericalValue = numericalValue;
    }

    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        // numericalValue must be set before rendering.
        formulaString.append(numericalValue.toString());
    }

    @Override
    public BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues,int calDigit) {
        return numericalValue;
    }
}
