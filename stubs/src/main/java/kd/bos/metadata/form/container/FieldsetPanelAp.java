/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldsetPanelAp extends ContainerAp<kd.bos.form.container.Container> {

    public void setKey(String key) {
        super.setKey(key);
    }

    public void setGrow(int grow) {
    }

    public void setName(LocaleString name) {
    }

    public List<ControlAp<?>> getItems() {
        return super.getItems();
    }

    public void setStyle(Style style) {
    }
}
