/*
 * Column type that adds only the valueFields string to BaseColumn; its type and field type come
 * from BaseColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class FixedValueColumn extends BaseColumn{

    /**
     * 取值字段
     */
    private String valueFields;

    public String getValueFields() {
        return valueFields;
    }

    public void setValueFields(String valueFields) {
        this.valueFields = valueFields;
    }
}
