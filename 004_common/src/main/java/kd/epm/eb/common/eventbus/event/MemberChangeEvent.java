package kd.epm.eb.common.eventbus.event;

/**
 * Carries model, dimension and view ids for a member change. The class has no setters, so values
 * come only from the three-argument constructor.
 */
public class MemberChangeEvent {

    private Long modelId;

    private Long dimensionId;

    private Long viewId;

    /**
     * Leaves every id null.
     */
    public MemberChangeEvent() {
    }

    public MemberChangeEvent(Long modelId, Long dimensionId, Long viewId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }
}
