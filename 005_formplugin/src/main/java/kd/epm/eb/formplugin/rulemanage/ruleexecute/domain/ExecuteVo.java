/*
 * Carries one rule row of the execution page: the rule id and its RuleDto, member conditions,
 * formula conditions, descarteMap, the row index and seqLong. It is a plain serializable holder.
 * Its only logic is ruleDataSetId, which reads the data set through the RuleDto and never yields
 * null.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则执行界面的一条规则：规则、执行范围（维度成员条件）、各维度笛卡尔组合的范围、行号和顺序。
 */
public class ExecuteVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long ruleId;

    private RuleDto ruleDto;

    private Map<String, List<MemberCondition>> memberListMap;

    private List<FormulaCondition> conditionList;

    private Map<String, Integer> descarteMap;

    private int rowIndex;

    /**
     * The field is boxed, so it stays null until set, unlike rowIndex, which starts at 0.
     */
    private Long seqLong;

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public Map<String, List<MemberCondition>> getMemberListMap() {
        return memberListMap;
    }

    public void setMemberListMap(Map<String, List<MemberCondition>> memberListMap) {
        this.memberListMap = memberListMap;
    }

    public List<FormulaCondition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public Map<String, Integer> getDescarteMap() {
        return descarteMap;
    }

    public void setDescarteMap(Map<String, Integer> descarteMap) {
        this.descarteMap = descarteMap;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Long getSeqLong() {
        return seqLong;
    }

    public void setSeqLong(Long seqLong) {
        this.seqLong = seqLong;
    }

    /**
     * 规则所属的数据集；规则已删除时为 0
     */
    public Long ruleDataSetId() {
        // A missing RuleDto and a RuleDto whose data set id is null both give 0L, so the boxed
        // result is never null; otherwise the RuleDto's own data set id is returned.
        return ruleDto == null || ruleDto.getDataSetId() == null ? 0L : ruleDto.getDataSetId();
    }

}
