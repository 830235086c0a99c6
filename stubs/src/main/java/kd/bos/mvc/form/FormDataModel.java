/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form;

public class FormDataModel {

    public Object getProperty(String key) {
        return null;
    }

    public boolean isInitialized() {
        return false;
    }
}
