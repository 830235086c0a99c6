/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class Button extends Control {

    /** The operation the form's metadata binds to the button (its operationKey), if any. */
    private String operationKey;

    public void addClickListener(Object abstractReportPlugin) {
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** A click made by code: the host raises the button's click to the form's plug-ins and does its operation, as for
     * the user's click (the start does it, FormView.buttonClick). */
    public void click() {
        if (view instanceof kd.bos.mvc.form.FormView && kd.bos.mvc.form.FormView.buttonClick != null) {
            kd.bos.mvc.form.FormView.buttonClick.accept((kd.bos.mvc.form.FormView) view, this);
        }
    }
}
