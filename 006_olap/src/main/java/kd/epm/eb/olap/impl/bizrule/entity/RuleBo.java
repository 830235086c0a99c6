package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleBo extends ArrayList<RuleBo> {

    public Map<String, Set<String>> getLeftMembers() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, Set<String>>> getRightDataScope() {
        // GAP: body to write
        return null;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getRuleExecutionScope() {
        // GAP: body to write
        return null;
    }

    public CharSequence getOffSuccessors() {
        // GAP: body to write
        return null;
    }

    public Long getDataSetId() {
        // GAP: body to write
        return null;
    }

    public String getLeafFeature() {
        // GAP: body to write
        return null;
    }

    public Map<?, ?> getRightPageMembers() {
        // GAP: body to write
        return null;
    }

    public String getFormulaString() {
        // GAP: body to write
        return null;
    }

    public RuleDto getRuleDto() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        // GAP: body to write
        return null;
    }

    public Object getOffsetMap() {
        // GAP: body to write
        return null;
    }
}
