/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE("01"), IS_ORGUNIT("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    /** The number of the org view, as the org structure rows carry it in their view. */
    public String getViewType() {
        return viewType;
    }
}
