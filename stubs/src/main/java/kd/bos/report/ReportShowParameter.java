/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report;

import java.util.Map;

public class ReportShowParameter {

    public void setCustomParam(String key, Object value) {
    }

    public void setFormId(String formId) {
    }

    public Object getOpenStyle() {
        return null;
    }

    public void setCaption(String caption) {
    }

    public void setCustomParams(Map paramMap) {
    }

    public void setShowTitle(boolean showTitle) {
    }
}
