/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;

public class CommonBaseDataFilterColumn {

    public Object getComboItems() {
        return null;
    }

    public void setComboItems(List comboItems) {
    }

    public void setDefaultValue(String defaultValue) {
    }
}
