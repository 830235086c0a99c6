/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ext.form.control;

/** A custom (script) control: the data set is sent to the client as JSON, shown by its view. */
public class CustomControl extends kd.bos.form.control.Control {

    public void setData(Object data) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).show("data " + key, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
        }
    }
}
