/*
 * Pairs a template id with an entity id and an entity range, and can expand that pair into entity
 * ids through MemberHelper against a given entity view. The two-argument constructor sets the
 * range to RangeEnum.VALUE_10. equals and hashCode cover all three fields, which lets
 * BaseRptProcessRequest use an instance as a map key.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

public class TemplateEntityDto {
    private Long templateId;
    private Long entityId;
    private Integer entityRange;

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = entityRange;
    }

    public TemplateEntityDto(Long templateId, Long entityId) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = RangeEnum.VALUE_10.getValue();
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(Integer entityRange) {
        this.entityRange = entityRange;
    }

    /**
     * Unlike BaseRptProcessRequest.getEntityIdSet, this always runs the member lookup: for
     * VALUE_10 it adds the entity itself and then the members returned, and for any other range it
     * adds only the members. The view id and helper come from the caller, not from this object.
     */
    public Set<Long> getEntityIdSet(Long entityViewId, IModelCacheHelper modelCacheHelper) {
        Set<Long> entityIds = new HashSet<>(16);
        if (RangeEnum.VALUE_10.getValue() == this.getEntityRange()) {
            entityIds.add(this.getEntityId());
        }
        List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId, this.getEntityId(), this.getEntityRange());
        for (Member member : entityMemberByView) {
            entityIds.add(member.getId());
        }
        return entityIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TemplateEntityDto that = (TemplateEntityDto) o;
        return Objects.equals(templateId, that.templateId) && Objects.equals(entityId, that.entityId) && Objects.equals(entityRange, that.entityRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId, entityRange);
    }
}
