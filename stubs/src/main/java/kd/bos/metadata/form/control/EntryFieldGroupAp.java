/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ContainerAp<kd.bos.form.container.Container> {

    public void setName(LocaleString name) {
    }

    public List<ControlAp<?>> getItems() {
        return super.getItems();
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setVisible(String visible) {
        super.setVisible(visible);
    }

    private boolean freeze;
    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
