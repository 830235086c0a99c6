/** Stand-in for the host platform's class of this name: copies a data object (its values, its entries' rows). */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /** A copy of the object; without its id (nor its rows') when the primary key is to be cleared. */
    public static Object clone(DynamicObject object, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return object == null ? null : clone(object, object.getDynamicObjectType(), onlyDbProperty, clearPrimaryKeyValue);
    }

    public static Object clone(DynamicObject dynamicObject, IDataEntityType dataEntityType, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (dynamicObject == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(dataEntityType instanceof DynamicObjectType ? (DynamicObjectType) dataEntityType
                : dynamicObject.getDynamicObjectType());
        for (String key : dynamicObject.keySet()) {
            Object value = dynamicObject.get(key);
            if (clearPrimaryKeyValue && "id".equals(key)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                value = rows;
            }
            copy.set(key, value);
        }
        return copy;
    }
}
