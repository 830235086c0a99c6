/** Stand-in for the host platform's class of this name: the base of a form's data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row a row of the setter, each field set to the setter's value (a base data field given an id:
     * the data of that id, as the host loads it). */
    public void batchCreateNewEntryRow(String value, TableValueSetter tableValueSetter) {
        for (int i = 0; i < tableValueSetter.getCount(); i++) {
            DynamicObject row = getEntryEntity(value).get(createNewEntryRow(value));
            for (String field : tableValueSetter.getFields()) {
                Object fieldValue = tableValueSetter.get(field, i);
                Object property = row.getDataEntityType().getProperty(field);
                if (property instanceof kd.bos.entity.property.BasedataProp && fieldValue != null && !(fieldValue instanceof DynamicObject)) {
                    fieldValue = kd.bos.orm.ORM.findById(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId(), fieldValue);
                }
                row.set(field, fieldValue);
            }
        }
    }
}
