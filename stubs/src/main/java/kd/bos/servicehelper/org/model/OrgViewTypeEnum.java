/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE, IS_ORGUNIT;

    public String getViewType() {
        return null;
    }
}
