/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form;

import java.util.List;

public class ClientViewProxy implements kd.bos.form.IClientViewProxy {

    public void setFieldProperty(String key, String value, List attaches) {
    }

    public void removeAction(String key) {
    }
}
