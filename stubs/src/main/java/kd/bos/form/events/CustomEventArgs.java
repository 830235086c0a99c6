/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.form.IFormView;
public class CustomEventArgs {

    // the control's key, the event's name and its arguments, as the client sent them
    private String key;
    private String eventName;
    private String eventArgs;

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public CustomEventArgs(Object value, String cusControlKey, String value2, String value3) {
        this(cusControlKey, value2, value3);
    }

    public CustomEventArgs(Object value, String controlKey, Object eventName, Object value2) {
        this(controlKey, eventName == null ? null : eventName.toString(), value2 == null ? null : value2.toString());
    }

    public CustomEventArgs(IFormView view, String value, String value2, String value3) {
        this(value, value2, value3);
    }

    public CustomEventArgs(Object bgTaskExecutePlugin, String value, String value2, Object tabKey) {
        this(value, value2, tabKey == null ? null : tabKey.toString());
    }

    private CustomEventArgs(String key, String eventName, String eventArgs) {
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }
}
