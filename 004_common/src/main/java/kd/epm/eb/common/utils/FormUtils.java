/*
 * Fills a combo box with options from key/value arrays, passing each array to a DynamicEnum
 * consumer built over the same item list that is then set on the edit.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.enums.DynamicEnum;

public class FormUtils {
    /**
     * 自定义下拉框选项
     * @param keysAndValues   下拉框的选项
     * @param edit  自定义下拉框
     */
    public static void customDynamicEnum(List<String[]> keysAndValues, ComboEdit edit) {
        List<ComboItem> items = new ArrayList<>(keysAndValues.size());
        keysAndValues.forEach(new DynamicEnum(items));
        edit.setComboItems(items);
    }
}
