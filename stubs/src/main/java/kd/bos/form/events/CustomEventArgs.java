/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.form.IFormView;
public class CustomEventArgs {

    public String getEventName() {
        return null;
    }

    public String getEventArgs() {
        return null;
    }

    public CustomEventArgs(Object value, String cusControlKey, String value2, String value3) {
    }

    public CustomEventArgs(Object value, String controlKey, Object eventName, Object value2) {
    }

    public CustomEventArgs(IFormView view, String value, String value2, String value3) {
    }

    public CustomEventArgs(Object bgTaskExecutePlugin, String value, String value2, Object tabKey) {
    }

    public String getKey() {
        return null;
    }
}
