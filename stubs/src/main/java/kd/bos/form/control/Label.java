/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(Object text) {
    }

    public void addClickListener(Object abstractReportPlugin) {
    }

    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public void setKey(String controlKey) {
        super.setKey(controlKey);
    }

    public void hideTips() {
    }

    public void setText(String text) {
    }
}
