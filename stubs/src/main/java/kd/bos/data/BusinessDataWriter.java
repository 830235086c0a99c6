/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes data entities to the object store, as the host's data layer does. */
public class BusinessDataWriter {

    public static void delete(DynamicObjectType dynamicObjectType, Object[] values) {
        ORM.deleteByIds(dynamicObjectType.getName(), values);
    }

    /** Saves the objects and gives them back, each with its id. */
    public static Object[] save(Object dataEntityType, Object[] values) {
        return SaveServiceHelper.save((DynamicObjectType) null, values);
    }

    /** Deletes the entity's objects that pass the filters. */
    public static void delete(Object value, Object[] values) {
        String entity = value instanceof DynamicObjectType ? ((DynamicObjectType) value).getName() : String.valueOf(value);
        if (values instanceof QFilter[]) {
            ORM.deleteWhere(entity, (QFilter[]) values);
        } else {
            ORM.deleteByIds(entity, values);
        }
    }
}
