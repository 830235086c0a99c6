/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class TabAp {

    public void setKey(String key) {
    }

    public Object getItems() {
        return null;
    }

    public void setName(LocaleString name) {
    }

    public void setGrow(int grow) {
    }

    public Map<String, Object> createControl() {
        return null;
    }

    public void setHeight(LocaleString height) {
    }

    public Object getKey() {
        return null;
    }
}
