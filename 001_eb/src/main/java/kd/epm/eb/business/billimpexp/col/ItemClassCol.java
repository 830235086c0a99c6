package kd.epm.eb.business.billimpexp.col;

import kd.bos.entity.property.ItemClassProp;

/**
 * Column for an item-class field, whose base data type is chosen by a sibling type field.
 */
public class ItemClassCol extends BaseDataCol {

    /**
     * 决定基础资料类型的字段；不是科目类别字段时为空
     */
    public String getItemClassTypeName() {
        if (getProp() instanceof ItemClassProp) {
            Object typePropName = ((ItemClassProp) getProp()).getTypePropName();
            return typePropName == null ? null : typePropName.toString();
        }
        return null;
    }
}
