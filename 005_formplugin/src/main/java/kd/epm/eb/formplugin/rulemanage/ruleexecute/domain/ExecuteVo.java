package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ExecuteVo {

    public Map<String, List<MemberCondition>> getMemberListMap() {
        // GAP: body to write
        return null;
    }

    public Long ruleDataSetId() {
        // GAP: body to write
        return null;
    }

    public List<FormulaCondition> getConditionList() {
        // GAP: body to write
        return null;
    }

    public RuleDto getRuleDto() {
        // GAP: body to write
        return null;
    }

    public void setDescarteMap(Map descarteMap) {
        // GAP: body to write
    }

    public Object getRowIndex() {
        // GAP: body to write
        return null;
    }

    public void setRowIndex(int rowIndex) {
        // GAP: body to write
    }

    public void setMemberListMap(Map memberListMap) {
        // GAP: body to write
    }

    public Object getRuleId() {
        // GAP: body to write
        return null;
    }

    public void setRuleId(long ruleId) {
        // GAP: body to write
    }

    public void setRuleDto(RuleDto ruleDto) {
        // GAP: body to write
    }

    public void setConditionList(List conditions2) {
        // GAP: body to write
    }

    public void setSeqLong(Long seqLong) {
        // GAP: body to write
    }

    public Long getSeqLong() {
        // GAP: body to write
        return null;
    }
}
