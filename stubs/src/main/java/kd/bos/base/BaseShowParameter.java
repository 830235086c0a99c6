/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.base;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;

public class BaseShowParameter {

    public Object getOpenStyle() {
        return null;
    }

    public void setFormId(String formId) {
    }

    public void setPkId(Object pk) {
    }

    public void setCustomParams(Map params) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public void setCaption(String caption) {
    }

    public void setCustomParam(String key, Object value) {
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(String billPlugin) {
    }
}
