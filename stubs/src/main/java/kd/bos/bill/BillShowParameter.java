/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;

public class BillShowParameter {

    public Object getAppId() {
        return null;
    }

    public Object getCustomParam(String key) {
        return null;
    }

    public Object getPkId() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public void setCustomParam(String key, Object value) {
    }

    public String getFormId() {
        return null;
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public int getBillStatusValue() {
        return 0;
    }

    public Object getOpenStyle() {
        return null;
    }

    public void setStatus(String status) {
    }

    public void setFormId(String formId) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }
}
