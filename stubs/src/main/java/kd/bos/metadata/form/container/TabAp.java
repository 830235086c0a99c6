/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class TabAp extends ContainerAp<kd.bos.form.container.Tab> {

    public void setKey(String key) {
        super.setKey(key);
    }

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return super.getItems();
    }

    public void setName(LocaleString name) {
    }

    public void setGrow(int grow) {
    }

    public void setHeight(LocaleString height) {
    }

    public String getKey() {
        return super.getKey();
    }
}
