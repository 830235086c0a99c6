package kd.epm.eb.formplugin.customstatustab;

public enum CustomEventEnum {
    STATUS_TAB_SELECTED;

    public String getEventName() {
        // GAP: body to write
        return null;
    }
}
