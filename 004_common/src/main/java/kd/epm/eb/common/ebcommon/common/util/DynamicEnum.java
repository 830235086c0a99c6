/*
 * Builds combo items from key/value pairs. Each accept call takes a two-element array, makes
 * element 0 the caption under the current language and element 1 the value, and appends the item
 * to the list passed to the constructor, which is changed in place.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;

public class DynamicEnum implements Consumer<String[]> {

    private List<ComboItem> comboItems;

    public DynamicEnum(List<ComboItem> items) {
        this.comboItems = items;
    }

    @Override
    public void accept(String[] item) {
        String key = item[0];
        String value = item[1];
        LocaleString caption = new LocaleString(Lang.get().toString(), key);
        this.comboItems.add(new ComboItem(caption, value));
    }
}
