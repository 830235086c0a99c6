/*
 * Groups a template id and name with its dimension scope, an ordered set of rule ids and an
 * optional task list id.
 */
package kd.epm.eb.business.template.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板（任务）的维度范围及与之相关的业务规则
 */
public class TemplateTaskDto {

    private Long templateId;

    private String name;

    /**
     * 维度编码 -> 成员编码
     */
    private Map<String, Set<String>> dimScope = new HashMap<>(16);

    /**
     * LinkedHashSet keeps rule ids in the order they were added and drops repeats; callers add
     * through getRuleIds, which returns this set itself.
     */
    private Set<Long> ruleIds = new java.util.LinkedHashSet<>(4);

    /**
     * 任务列表；只按模板关联时为空
     */
    private Long tasklistId;

    public TemplateTaskDto() {
    }

    public TemplateTaskDto(Long templateId, String name, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.name = name;
        // The given map is stored as is and replaces the empty default, so passing null here
        // leaves getDimScope returning null.
        this.dimScope = dimScope;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public void setTasklistId(Long tasklistId) {
        this.tasklistId = tasklistId;
    }
}
