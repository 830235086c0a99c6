/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import java.util.List;
import kd.bos.form.control.Control;

public class EntryAp {

    public void setKey(String key) {
    }

    public void setPageRow(int pageRow) {
    }

    public void setOrderAndFilter(int orderAndFilter) {
    }

    public List getItems() {
        return null;
    }

    public Control createControl() {
        return null;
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
