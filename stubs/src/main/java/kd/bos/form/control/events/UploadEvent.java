/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;

public class UploadEvent {

    public Object[] getUrls() {
        return new Object[0];
    }

    public Object getCallbackKey() {
        return null;
    }
}
