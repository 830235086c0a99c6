/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntryGrid {

    public Object getEntryState() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void setCellStyle(List cellStyle) {
    }

    public Object getItems() {
        return null;
    }

    public int[] getSelectRows() {
        return null;
    }
}
