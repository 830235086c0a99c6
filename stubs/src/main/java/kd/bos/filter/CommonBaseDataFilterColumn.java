/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return new java.util.ArrayList<>();
    }

    public void setComboItems(List comboItems) {
    }

    public void setDefaultValue(String defaultValue) {
    }
}
