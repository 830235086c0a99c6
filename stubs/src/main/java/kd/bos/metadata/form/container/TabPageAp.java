/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp extends ContainerAp<kd.bos.form.container.TabPage> {

    public void setKey(Object key) {
        super.setKey(key == null ? null : String.valueOf(key));
    }

    public void setName(LocaleString name) {
    }

    public void setGrow(int grow) {
    }

    public void setShrink(int shrink) {
    }

    public void setHeight(LocaleString height) {
    }

    public String getKey() {
        return super.getKey();
    }

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return super.getItems();
    }
}
