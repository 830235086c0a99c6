/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;

/** A column of a list's common filter: its choices (combo items) and the values it starts with. */
public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new java.util.ArrayList<>();
    private List<Object> defaultValues = new java.util.ArrayList<>();

    public void setDefaultValue(Object defaultValue) {
        defaultValues = defaultValue == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Collections.singletonList(defaultValue));
    }

    /** A text default is the column's value as any other (the values it starts with). */
    @Override
    public void setDefaultValue(String defaultValue) {
        setDefaultValue((Object) defaultValue);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings("unchecked")
    public void setComboItems(List comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    private boolean multi;

    public boolean isMulti() {
        return multi;
    }

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String value) {
        super(value);
    }

    private FilterContext context = new FilterContext(() -> null);

    public FilterContext getContext() {
        return context;
    }

    public void setContext(FilterContext context) {
        this.context = context;
    }

    /** The list context a filter column belongs to: gives the list's control filters. */
    public static class FilterContext {

        private final java.util.function.Supplier<kd.bos.entity.filter.ControlFilters> controlFilters;

        /** A context whose control filters are those its list (or its form's filter container) keeps. */
        public FilterContext(java.util.function.Supplier<kd.bos.entity.filter.ControlFilters> controlFilters) {
            this.controlFilters = controlFilters;
        }

        public kd.bos.entity.filter.ControlFilters getControlFilters() {
            return controlFilters.get();
        }
    }

    public void setDefValue(Object defValue) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(Object defaultValues) {
        this.defaultValues = defaultValues instanceof List ? (List<Object>) defaultValues : new java.util.ArrayList<>(java.util.Collections.singletonList(defaultValues));
    }

    public void setConstantDefaultValue(String selectCreator) {
    }
}
