/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class UploadListener {

    public void afterUpload(UploadEvent evt) {
    }

    public void upload(UploadEvent evt) {
    }

    public void addClickListeners(String value, String value2) {
    }

    public void afterRemove(UploadEvent evt) {
    }

    public void addClickListeners(String value, String value2, String value3) {
    }

    public Object getCustomFormParam(String key) {
        return null;
    }

    public Object getModel() {
        return null;
    }
}
