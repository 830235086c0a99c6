package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The report template a rule run starts from: the template, the entity it is filled for, and the
 * members per dimension the template covers.
 */
public class RuleTemplateInfo implements Serializable {

    private static final long serialVersionUID = -1468049128513950532L;

    private final Long modelId;

    private final Long templateId;

    private final Long currentEntityId;

    private final Map<String, Set<String>> templateScope;

    public RuleTemplateInfo(Long modelId, Long templateId, Long currentEntityId, Map<String, Set<String>> templateScope) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.currentEntityId = currentEntityId;
        this.templateScope = templateScope;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }
}
