/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** The client calling back a name the plug-in registered (addClientCallBack). */
public class ClientCallBackEvent extends EventObject {

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source == null ? new Object() : source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
