/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ais.model.form;

public class MenuModel {

    private String appNumber;

    public String getAppNumber() {
        return appNumber;
    }

    public void setName(String name) {
    }

    public void setMenuId(String menuId) {
    }

    public void setBillFormId(String billFormNumber) {
    }

    public void setAppFid(String appFid) {
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public void setAppName(String appName) {
    }

    public void setCloudName(String cloudName) {
    }
}
