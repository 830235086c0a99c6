package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

public class RuleErrorDataPojo {

    public void setRuleIdLong(Long id) {
        // GAP: body to write
    }

    public void setRuleNumberString(String number) {
        // GAP: body to write
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        // GAP: body to write
    }

    public void setFormulaConditionList(Object formulaConditionList) {
        // GAP: body to write
    }

    public void setFormulaMemberListMap(Object formulaMemberListMap) {
        // GAP: body to write
    }

    public Long getRuleIdLong() {
        // GAP: body to write
        return null;
    }

    public LeafFeature getLeafFeature() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getFormulaConditionList() {
        // GAP: body to write
        return null;
    }

    public Map<String, List<FormulaMemberDto>> getFormulaMemberListMap() {
        // GAP: body to write
        return null;
    }
}
