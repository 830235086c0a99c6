/*
 * An export column for a measure value that adds only a field type, which must be given at
 * construction and can be changed later.
 */
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

public class MeasureExportCol extends BaseExportCol {

    private FieldTypeEnum fieldType;


    public MeasureExportCol(FieldTypeEnum fieldType){
        this.fieldType = fieldType;
    }

    public FieldTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldTypeEnum fieldType) {
        this.fieldType = fieldType;
    }
}
