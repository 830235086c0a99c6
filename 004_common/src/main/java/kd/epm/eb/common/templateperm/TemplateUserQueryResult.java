/*
 * Collects one user's template permissions on a scheme: either all-member access with explicit
 * entity ids, or per-template sets of visible entities. The map is created lazily by
 * addTemplateEntityResult, where a 0L entry marks a template as fully visible.
 */
package kd.epm.eb.common.templateperm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * 仔辑某个用户在某个方案上，拥有的模板权限
 */
public class TemplateUserQueryResult  implements Serializable {

    private Long schemeId;
    // 成员列权限
    private boolean hasAllPerm = false;
    private Set<Long> entityIds;

    // 行权限
    private Set<Long> templates;
    // 行权限对应的 所见成员
    private Map<Long, Set<Long>> templateEntityMap;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Set<Long> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(Set<Long> entityIds) {
        this.entityIds = entityIds;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    /**
     * Returns null until addTemplateEntityResult has run once.
     */
    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }

    /**
     * Merges one grant into the map. For example, adding (t, 5) whose supplier gives {5, 6} leaves
     * {5, 6}; adding (t, 0) then collapses it to {0}; any later grant for t returns early without
     * calling its supplier.
     */
    public void addTemplateEntityResult(Long template, Long entity, Supplier<Set<Long>> supplier) {
        if (templateEntityMap == null) {
            templateEntityMap = new HashMap<>(16);
        }
        // 处理模板-组织权限
        Set<Long> entities = templateEntityMap.computeIfAbsent(template, k -> new HashSet<>(16));
        if (entities.contains(0L)) { // 已经是所有权限
            return;
        }
        // entity is unboxed here, so it must not be null.
        if (entity == 0) {// 成员为0表示拥有所有权限
            entities.clear();
            entities.add(0L);
            return;
        }
        // The supplier is called only after both early returns, so an expensive lookup runs only
        // when the result can still change the set.
        Set<Long> refEntities = supplier.get(); // 直接下级 / 层级
        entities.addAll(refEntities);
    }
}
