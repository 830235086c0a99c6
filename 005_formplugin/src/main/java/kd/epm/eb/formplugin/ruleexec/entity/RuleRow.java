/*
 * Pairs one resolved rule with the member ranges it runs over. The rule is fixed at construction
 * and has no setter. The two range maps stay null until they are set.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleRow {
    private RuleDto ruleDto;
    /**
     * Dimension key to member conditions; RuleCase.of always sets it, to an empty map when the
     * entry has no range JSON.
     */
    private Map<String, List<MemberCondition>> execRange;
    /**
     * A flattened form keyed by string with string member sets; null unless setFillExecRange is
     * called.
     */
    private Map<String, Set<String>> fillExecRange;

    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    public void setExecRange(Map<String, List<MemberCondition>> execRange) {
        this.execRange = execRange;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }

    public void setFillExecRange(Map<String, Set<String>> fillExecRange) {
        this.fillExecRange = fillExecRange;
    }
}
