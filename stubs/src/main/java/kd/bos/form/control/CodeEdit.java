/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

/** A code editor: the text set is shown by its view. */
public class CodeEdit extends Control {

    public void setText(String crossDimInfo) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).show("text " + key, crossDimInfo);
        }
    }
}
