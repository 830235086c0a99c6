package kd.epm.eb.common.eventbus.event;

public class PropValueChangeEvent {

    public Long getModelId() {
        // GAP: body to write
        return null;
    }
}
