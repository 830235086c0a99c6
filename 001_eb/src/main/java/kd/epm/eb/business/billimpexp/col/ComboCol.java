/*
 * Converts combo column cells between stored item values and, when showTitle is set, item display
 * names during import and export, checking imported cells against the combo items. Both directions
 * read one item map that is built lazily from the column's ComboProp and cached.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboCol extends ExcelCol {
    //枚举项以显示名称(即title)的方式导入导出
    private boolean showTitle;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
    @Override
    public Object checkAndConverData(Object val) {
        val = checkString(val);

        String value = (String)val;

        // 检查枚举项目范围
        Map<String, ValueMapItem> itemMap = getComboItemMap();
        if (itemMap != null){
            // In title mode the cell is matched by display name, otherwise by stored value; for
            // example, an item with value "1" named "Yes" accepts "Yes" in title mode and returns
            // "1".
            ValueMapItem valueMapItem = showTitle ? findItemByTitle(itemMap, value) : itemMap.get(value);
            if(valueMapItem == null){
                throwError(ResManager.loadKDString("值不在枚举项范围内","ComboCol_1","epm-eb-business"));
            } else if (showTitle){
                val = valueMapItem.getValue();
            }
        }


        return val;
    }

    @Override
    protected Object getVal2Show(Object val) {


        //枚举项以显示名称(即title)的方式导入导出
        if (showTitle){
            Map<String, ValueMapItem> itemMap = getComboItemMap();
            if (itemMap != null){
                // Only values found in the map are swapped for names; other values are exported
                // unchanged.
                ValueMapItem valueMapItem = itemMap.get((String)val);
                if (valueMapItem != null){
                    val = valueMapItem.getName();
                }
            }
        }

        return val;
    }
    private ValueMapItem findItemByTitle(Map<String, ValueMapItem> itemMap, String title) {
        // This is a linear scan, so if two items share a title, the first in the map's iteration
        // order wins.
        for (ValueMapItem item : itemMap.values()) {
            if (item.getName() != null && String.valueOf(item.getName()).equals(title)) {
                return item;
            }
        }
        return null;
    }

    private Map<String, ValueMapItem> comboItemMap;

    public Map<String, ValueMapItem> getComboItemMap() {

        if (comboItemMap == null){
            ComboProp comboProp = (ComboProp)getProp();
            if (comboProp != null){
                // The map is keyed by item value, and duplicate values make Collectors.toMap throw
                // IllegalStateException. Without a ComboProp the map stays null, so range checks
                // are skipped and building is retried on the next call.
                comboItemMap = comboProp.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, item->item));
            }
        }

        return comboItemMap;
    }
}
