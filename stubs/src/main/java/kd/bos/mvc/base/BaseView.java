/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.base;

/** The base of the host's views: a form view answers these from its own state. */
public abstract class BaseView {

    public abstract String getFormId();

    public abstract kd.bos.form.IFormView getParentView();

    public abstract Object getReturnData();
}
