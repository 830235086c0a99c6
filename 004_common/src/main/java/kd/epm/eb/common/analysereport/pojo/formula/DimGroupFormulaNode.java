/*
 * A formula operand that stands for one dimension combination, identified by id. Its text is
 * @dimGroup followed by a map of id and name. Its value is looked up in the results map passed to
 * calculate and rounded by that result's own format.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DimGroupFormulaNode extends FormulaNode {
    private Long dimCombinationId;
    private String dimCombinationName;

    public Long getDimCombinationId() {
        return dimCombinationId;
    }

    public void setDimCombinationId(Long dimCombinationId) {
        this.dimCombinationId = dimCombinationId;
    }

    public String getDimCombinationName() {
        return dimCombinationName;
    }

    public void setDimCombinationName(String dimCombinationName) {
        this.dimCombinationName = dimCombinationName;
    }

    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        formulaString.append("@dimGroup");
        Map<String, String> dataMap = new HashMap<>(2);
        // The id must be set, because toString on a null id throws.
        dataMap.put("id", dimCombinationId.toString());
        dataMap.put("name", dimCombinationName);
        formulaString.append(dataMap.toString());
    }

    @Override
    public BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        // The map must hold this id; a missing entry leaves dimGroupValue null and the next line
        // throws.
        DimGroupResult dimGroupValue = dimGroupValues.get(getDimCombinationId());
        // A non-numeric value, such as a date or text, stops the whole calculation. The business
        // exception names the combination and its raw value.
        if (!dimGroupValue.isNumberType()) {
            String format = ResManager.loadResFormat("指标%1的数据类型错误：%2", "DimGroupFormulaNode_0", "epm-eb-common", getDimCombinationName(), dimGroupValue.getRowResult());
            throw new KDBizException(format);
        }
        return dimGroupValue.getToCalculateResult();
    }
}
