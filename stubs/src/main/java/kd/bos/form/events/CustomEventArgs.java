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

    public CustomEventArgs(Object source, String cusControlKey, String eventName, String eventArgs) {
        this(cusControlKey, eventName, eventArgs);
    }

    public CustomEventArgs(Object source, String controlKey, Object eventName, Object eventArgs) {
        this(controlKey, eventName == null ? null : eventName.toString(), eventArgs == null ? null : eventArgs.toString());
    }

    public CustomEventArgs(IFormView view, String controlKey, String eventName, String eventArgs) {
        this(controlKey, eventName, eventArgs);
    }

    public CustomEventArgs(Object bgTaskExecutePlugin, String controlKey, String eventName, Object tabKey) {
        this(controlKey, eventName, tabKey == null ? null : tabKey.toString());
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
