/*
 * Carries the ids of a model, a dimension and a member, together with the member's parent id
 * before and after the change. A listener can use them to tell where the member sat and where it
 * now sits, and every field also has a setter.
 */
package kd.epm.eb.common.eventbus.event;

public class EntityPasteMemberEvent {

    private Long modelId;
    private Long dimensionId;
    private Long memberId;
    private Long oldParentId;
    private Long newParentId;

    /**
     * Takes all five ids in one call. Every argument is a Long, so swapping oldParentId and
     * newParentId still compiles but reverses the recorded change.
     */
    public EntityPasteMemberEvent(Long modelId, Long dimensionId, Long memberId, Long oldParentId, Long newParentId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.oldParentId = oldParentId;
        this.newParentId = newParentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    public void setOldParentId(Long oldParentId) {
        this.oldParentId = oldParentId;
    }

    public Long getNewParentId() {
        return newParentId;
    }

    public void setNewParentId(Long newParentId) {
        this.newParentId = newParentId;
    }
}
