package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

/**
 * Limits successor testing to rules that can relate through accounts to the rules being changed.
 * <p>
 * When not initialised every pair of rules is tested. Once initialised, a pair is tested only
 * when it runs from a current rule to one of its account successors, or from an account
 * precursor to a current rule.
 */
public class AccountRelationTester {

    private final boolean init;

    /**
     * 当前变更的规则
     */
    private Set<Long> currentRule = new HashSet<>(16);

    /**
     * 左科目被当前规则右科目引用的规则（前驱）
     */
    private final Set<Long> precursors = new HashSet<>(16);

    /**
     * 右科目引用当前规则左科目的规则（后继）
     */
    private final Set<Long> successors = new HashSet<>(16);

    public AccountRelationTester() {
        this(false);
    }

    public AccountRelationTester(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public void setCurrentRule(HashSet<Long> currentRule) {
        this.currentRule = currentRule;
    }

    public void addPrecursor(Long id) {
        precursors.add(id);
    }

    public void addSuccessor(Long id) {
        successors.add(id);
    }

    /**
     * 是否当前变更的规则
     */
    public boolean testCurrent(Long ruleId) {
        return currentRule.contains(ruleId);
    }

    /**
     * 是否需要检查 preRule -> nextRule 的后继关系
     */
    public boolean testRelation(Long preRuleId, Long nextRuleId) {
        if (!init) {
            return true;
        }
        return (currentRule.contains(preRuleId) && successors.contains(nextRuleId))
                || (precursors.contains(preRuleId) && currentRule.contains(nextRuleId));
    }
}
