/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class Button extends Control {

    public void addClickListener(Object abstractReportPlugin) {
    }

    public String getOperationKey() {
        return null;
    }

    public void click() {
    }
}
