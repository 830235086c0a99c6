/*
 * Plain holder for one problem found while checking a rule: which rule it is, its leaf feature,
 * its range conditions and its formula members grouped by key. It has no logic; every field starts
 * null and each setter stores the reference it receives.
 */
package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * 规则校验的问题数据：规则 id 与编码、叶子特征、规则的范围条件和各维度的公式成员。
 */
public class RuleErrorDataPojo {

    private Long ruleIdLong;

    private String ruleNumberString;

    private LeafFeature leafFeature;

    private List<FormulaCondition> formulaConditionList;

    /**
     * Map from a string key to that key's formula members. The setter keeps the caller's map, so
     * later changes to it show through this object.
     */
    private Map<String, List<FormulaMemberDto>> formulaMemberListMap;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public List<FormulaCondition> getFormulaConditionList() {
        return formulaConditionList;
    }

    public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
        this.formulaConditionList = formulaConditionList;
    }

    public Map<String, List<FormulaMemberDto>> getFormulaMemberListMap() {
        return formulaMemberListMap;
    }

    public void setFormulaMemberListMap(Map<String, List<FormulaMemberDto>> formulaMemberListMap) {
        this.formulaMemberListMap = formulaMemberListMap;
    }
}
