/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form.helper;

import java.util.Map;

public class WebOfficeBrowserParam {

    public WebOfficeBrowserParam() {
    }

    public WebOfficeBrowserParam(String value) {
    }

    public void setParams(Map paramMap) {
    }

    public void setHideAddressBar(boolean hideAddressBar) {
    }
}
