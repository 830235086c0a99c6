/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.Control {

    public void setData(Object data) {
    }
}
