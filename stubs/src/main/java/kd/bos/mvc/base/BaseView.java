/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.base;

public class BaseView {

    public String getFormId() {
        return null;
    }

    public kd.bos.form.IFormView getParentView() {
        return null;
    }

    public Object getReturnData() {
        return null;
    }
}
