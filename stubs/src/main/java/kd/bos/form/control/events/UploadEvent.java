/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded into a control: one entry a file, each a map holding the file's "url" (and "name", "size"). */
public class UploadEvent extends EventObject {

    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent() {
        this(null, new Object[0], null);
    }

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source == null ? new Object() : source);
        this.urls = urls == null ? new Object[0] : urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object getCallbackKey() {
        return callbackKey;
    }
}
