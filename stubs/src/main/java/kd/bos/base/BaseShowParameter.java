/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.base;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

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

    public void setStatus(Object status) {
    }

    public static FormShowParameter createFormShowParameter(Map openParameter) {
        return null;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setPageId(String pageId) {
    }

    public void setParentPageId(String parentPageId) {
    }

    public void setParentFormId(String entityId) {
    }

    public Object getPkId() {
        return null;
    }

    public void setBillStatus(Object billStatus) {
    }

    public Object getStatus() {
        return null;
    }

    public Object getCustomParam(String key) {
        return null;
    }
}
