/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;
import java.util.List;
import kd.bos.form.control.Control;

public class EntryAp extends ContainerAp<kd.bos.form.control.EntryGrid> {

    public void setPageRow(int pageRow) {
    }

    public void setOrderAndFilter(int orderAndFilter) {
    }

    public List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return super.getItems();
    }

    public void setShowSeq(boolean showSeq) {
    }

    /** The grid as the client receives it: a column a field, a group column holding its fields as children. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = super.createControl();
        control.put("columns", columns(getItems()));
        return control;
    }

    private static List<java.util.Map<String, Object>> columns(List<kd.bos.metadata.form.ControlAp<?>> items) {
        List<java.util.Map<String, Object>> columns = new java.util.ArrayList<>();
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            java.util.Map<String, Object> column = new java.util.LinkedHashMap<>();
            column.put("dataIndex", item.getKey());
            if (item instanceof ContainerAp) {
                column.put("children", columns(((ContainerAp<?>) item).getItems()));
            }
            columns.add(column);
        }
        return columns;
    }

    /** The grid at run time, holding its fields' edits. */
    @Override
    public Object buildRuntimeControl() {
        return build(new kd.bos.form.control.EntryGrid());
    }

    public void setSplitPage(boolean splitPage) {
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
    }

    public void setLock(String lock) {
    }
}
