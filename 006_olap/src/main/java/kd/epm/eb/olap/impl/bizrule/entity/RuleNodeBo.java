/*
 * Wraps a rule and a calculation request under a rule id, and treats two nodes as the same when
 * their rule ids match. The request and the rule play no part in equality, so a HashSet keeps only
 * the first of two nodes that share a rule id.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Objects;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

public class RuleNodeBo {
    private String ruleId;
    private RuleDto ruleDto;
    private AlgoCalcRequest calcRequest;

    public RuleNodeBo() {
    }

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return this.ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public RuleDto getRuleDto() {
        return this.ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return this.calcRequest;
    }

    public void setCalcRequest(AlgoCalcRequest calcRequest) {
        this.calcRequest = calcRequest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RuleNodeBo that = (RuleNodeBo) o;
        return Objects.equals(ruleId, that.ruleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleId);
    }

    @Override
    public String toString() {
        // Dereferences ruleDto, so it throws NullPointerException on a node built with the no-arg
        // constructor and never given a rule.
        return ruleDto.getNumber()+"--"+ruleId;
    }
}
