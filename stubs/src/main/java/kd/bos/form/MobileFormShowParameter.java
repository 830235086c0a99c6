/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class MobileFormShowParameter {

    public void setFormId(String formId) {
    }

    public Object getOpenStyle() {
        return null;
    }

    public void setCustomParam(String key, Object value) {
    }

    public void setCaption(String caption) {
    }

    public void setCloseCallBack(CloseCallBack callBack) {
    }
}
