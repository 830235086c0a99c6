package kd.epm.eb.business.billimpexp.col;

/**
 * Column for the type field of an item-class field: the base data entity the item refers to.
 */
public class ItemClassTypeCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        return checkString(val);
    }
}
