/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
public class MulBasedataEdit extends BasedataEdit {

    public void setKey(String f7key) {
        super.setKey(f7key);
    }

    public void setFieldKey(String f7key) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setModel(Object model) {
    }

    public void setView(IFormView view) {
    }

    public void setF7BatchFill(boolean f7BatchFill) {
    }

    /**
     * Multiple selection is not turned on in this stub, unlike the platform's control, which then
     * lets the F7 pick several rows.
     */
    public void setF7MultipleSelect(boolean f7MultipleSelect) {
    }

    public void setDraggable(boolean dragable) {
    }

    public void setDroppable(boolean dropable) {
    }

    public void setEntryKey(String sign) {
    }

    public void addBeforeF7SelectListener(Object rptEntryDeletePlugin) {
    }

    public void setView(Object view) {
    }

    public void setQFilter(QFilter qFilterByModelID) {
    }

    public void click() {
    }
}
