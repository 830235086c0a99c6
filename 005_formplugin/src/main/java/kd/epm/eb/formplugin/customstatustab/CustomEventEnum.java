package kd.epm.eb.formplugin.customstatustab;

/**
 * Custom events the status tab raises on the form.
 */
public enum CustomEventEnum {

    STATUS_TAB_SELECTED("statusTabSelected");

    private final String eventName;

    CustomEventEnum(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
