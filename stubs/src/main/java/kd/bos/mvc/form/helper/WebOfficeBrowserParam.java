/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form.helper;

import java.util.Map;

public class WebOfficeBrowserParam {

    /** The form the page opens, and the parameters it is opened with. */
    String formId;
    Map params;

    public WebOfficeBrowserParam() {
    }

    public WebOfficeBrowserParam(String value) {
        this.formId = value;
    }

    public void setParams(Map paramMap) {
        this.params = paramMap;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
    }
}
