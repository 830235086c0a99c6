/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {

    public void setDefaultValue(Object defaultValue) {
    }

    public List<Object> getDefaultValues() {
        return null;
    }

    public void setComboItems(List comboItems) {
    }

    public List<ComboItem> getComboItems() {
        return null;
    }

    public boolean isMulti() {
        return false;
    }

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String value) {
        super(value);
    }

    public FilterContext getContext() {
        return new FilterContext();
    }

    /** The list context a filter column belongs to: gives the list's control filters. */
    public static class FilterContext {

        public kd.bos.entity.filter.ControlFilters getControlFilters() {
            return null;
        }
    }

    public void setDefValue(Object defValue) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setMulti(boolean multi) {
    }

    public void setDefaultValues(Object defaultValues) {
    }

    public void setConstantDefaultValue(String selectCreator) {
    }
}
