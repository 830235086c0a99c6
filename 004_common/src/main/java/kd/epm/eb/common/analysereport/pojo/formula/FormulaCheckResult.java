/*
 * Outcome of checking a formula: a success flag, an error message, the parsed FormulaNode chain
 * and the ids of the dimension combinations it refers to. The id list is created once and has no
 * setter, so callers fill it through its getter. The success flag stays null until set.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaCheckResult {
    private Boolean isSuccess;
    private String errMessage;
    private FormulaNode formulaNode;
    private final List<Long> relateDimGroups = new ArrayList<>(16);

    public Boolean getSuccess() {
        return isSuccess;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public List<Long> getRelateDimGroups() {
        return relateDimGroups;
    }
}
