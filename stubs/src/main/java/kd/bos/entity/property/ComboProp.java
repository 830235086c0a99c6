/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    public void setDbType(int dbType) {
    }

    private List<ValueMapItem> comboItems = new java.util.ArrayList<>();

    public void setComboItems(List comboItems) {
        this.comboItems = comboItems;
    }

    public void setEditable(boolean editable) {
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
