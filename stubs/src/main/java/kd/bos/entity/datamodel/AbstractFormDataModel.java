/** Stand-in for the host platform's class of this name: the base of a form's data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row a row of the setter, each field set to the setter's value. */
    public void batchCreateNewEntryRow(String value, TableValueSetter tableValueSetter) {
        for (int i = 0; i < tableValueSetter.getCount(); i++) {
            DynamicObject row = getEntryEntity(value).get(createNewEntryRow(value));
            for (String field : tableValueSetter.getFields()) {
                row.set(field, tableValueSetter.get(field, i));
            }
        }
    }
}
