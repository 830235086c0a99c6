package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

public class RuleTemplateInfo {

    public Long getTemplateId() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getTemplateScope() {
        // GAP: body to write
        return null;
    }

    public Long getCurrentEntityId() {
        // GAP: body to write
        return null;
    }

    public RuleTemplateInfo(Long modelId, Long templateId, Long value, Map map) {
        // GAP: body to write
    }
}
