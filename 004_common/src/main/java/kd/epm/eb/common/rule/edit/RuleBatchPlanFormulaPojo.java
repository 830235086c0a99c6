/*
 * Pairs one FormulaPojo with a list of RuleBatchPlanScopePojo entries, each carrying a dimension
 * number and its members.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 公式对象
 *
 */
public class RuleBatchPlanFormulaPojo {

    private FormulaPojo formulaPojo;
    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through the getter.
     */
    public void setRuleBatchPlanScopePojoList(List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList) {
        this.ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList;
    }
}
