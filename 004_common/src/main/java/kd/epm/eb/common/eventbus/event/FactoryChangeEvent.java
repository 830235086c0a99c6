/*
 * Holds final fields set once by the constructor: the model and dimension ids, the affected member
 * ids, the acting user id and a trace id for correlating the change.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Set;

public class FactoryChangeEvent {

    private final Long modelId;

    private final Long dimensionId;

    private final Set<Long> memberIds;

    private final Long userId;

    private final String traceId;

    public FactoryChangeEvent(Long modelId, Long dimensionId, Set<Long> memberIds,
        Long userId, String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        // The set is kept by reference, so later changes the caller makes to it show through
        // getMemberIds.
        this.memberIds = memberIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
