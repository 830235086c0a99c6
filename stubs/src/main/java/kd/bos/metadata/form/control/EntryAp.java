/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;
import java.util.List;
import kd.bos.form.control.Control;

public class EntryAp extends ContainerAp<kd.bos.form.control.EntryGrid> {

    public void setKey(String key) {
    }

    public void setPageRow(int pageRow) {
    }

    public void setOrderAndFilter(int orderAndFilter) {
    }

    public List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return super.getItems();
    }

    public void setShowSeq(boolean showSeq) {
    }

    public String getKey() {
        return null;
    }

    public Object buildRuntimeControl() {
        return null;
    }

    public void setSplitPage(boolean splitPage) {
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
    }

    public void setLock(String lock) {
    }
}
