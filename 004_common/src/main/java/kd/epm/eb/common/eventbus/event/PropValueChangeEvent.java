package kd.epm.eb.common.eventbus.event;

public class PropValueChangeEvent {

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public PropValueChangeEvent(Long modelId) {
        // GAP: body to write
    }
}
