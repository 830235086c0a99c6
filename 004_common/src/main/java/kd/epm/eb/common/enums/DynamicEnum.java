/*
 * Turns key/value string pairs into combo items. Each accept call appends one item to the list
 * given at construction, and getComboItems returns that same list.
 */
package kd.epm.eb.common.enums;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;

public class DynamicEnum implements Consumer<String[]> {

    private List<ComboItem> comboItems;

    public DynamicEnum(List<ComboItem> items) {
        comboItems = items;
    }

    @Override
    public void accept(String[] t) {
        // Element 0 becomes the caption in the current language and element 1 the stored value, so
        // arrays shorter than two throw ArrayIndexOutOfBoundsException.
        String key = t[0];
        String value = t[1];
        LocaleString caption = new LocaleString(Lang.get().toString(), key);
        comboItems.add(new ComboItem(caption, value));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

}
