package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;

/**
 * A rule taking part in one execution run: the rule definition and the state the run gathers for
 * it, namely the changed data reaching each right-side item and the scope to execute.
 */
public class RuleBo {

    private final RuleDto ruleDto;

    /**
     * Right member key to the changed members per dimension that reached that item.
     */
    private final Map<String, Map<String, Set<String>>> rightDataScope = new HashMap<>(4);

    /**
     * Members per dimension the rule has to be executed on in this run.
     */
    private final Map<String, Set<String>> ruleExecutionScope = new HashMap<>(16);

    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, Map<String, Set<String>>> getRightDataScope() {
        return rightDataScope;
    }

    public Map<String, Set<String>> getRuleExecutionScope() {
        return ruleExecutionScope;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }

    public String getFormulaString() {
        return ruleDto.getFormulaString();
    }

    public LeafFeature getLeafFeature() {
        return ruleDto.getLeafFeature();
    }

    public String getOffSuccessors() {
        return ruleDto.getOffSuccessors();
    }

    public Map<String, Set<String>> getLeftMembers() {
        return ruleDto.getLeftMembers();
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleDto.getRuleRightItemDto();
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return ruleDto.getRightMembers();
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return ruleDto.getRightPageMembers();
    }

    public Map<String, Integer> getOffsetMap() {
        return ruleDto.getOffsetMap();
    }

    @Override
    public String toString() {
        return "RuleBo{" + ruleDto.getNumber() + '}';
    }
}
