/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class FormConfig {

    public Object getPlugins() {
        return null;
    }

    public String getEntityTypeId() {
        return null;
    }
}
