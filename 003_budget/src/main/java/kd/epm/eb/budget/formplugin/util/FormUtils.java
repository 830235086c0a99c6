/*
 * Fills combo boxes from string pairs and points a bill list at another form's list layout.
 * setBillFormId4FormBill prefers the list metadata cached for that form and copies its page size,
 * entity and items. It sets only the form id when that metadata is missing or has no BillList
 * entry.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.epm.eb.common.ebcommon.common.util.DynamicEnum;

public class FormUtils {

    public static void customDynamicEnum(List<String[]> keysAndValues, ComboEdit edit) {
        List<ComboItem> items = new ArrayList<ComboItem>(keysAndValues.size());
        // Each pair is handed to a DynamicEnum built over items. Whatever it adds becomes the
        // combo's full item list.
        keysAndValues.forEach(new DynamicEnum(items));
        edit.setComboItems(items);
    }

    public static void setBillFormId4FormBill(BillList billlist, String billFormId){

        final Map<String, Object> meta = getListMetadata(billFormId);

        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);

            billlist.setPageRow(list.getPageRow());
            billlist.setEntityId(list.getEntityId());
            // 替换原集合中的列表项
            billlist.getItems().clear();
            billlist.getItems().addAll(list.getItems());
        } else {
            // There is no usable list metadata for the form, so only the form id is set.
            billlist.setBillFormId(billFormId);
        }
    }

    private static Map<String, Object> getListMetadata(String billFormId){
        final Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        return meta;
    }
}
