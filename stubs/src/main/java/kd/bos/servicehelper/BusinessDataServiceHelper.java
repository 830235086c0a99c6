/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String value) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object value, Object value2) {
        return null;
    }

    public static DynamicObject[] load(String value, String value2, Object value3) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object value, Object value2, Object value3) {
        return null;
    }

    public static void removeCache(Object value) {
    }

    public static DynamicObject loadSingle(Object id, String value) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(String value, Object value2, Object value3) {
        return null;
    }

    public static DynamicObject loadSingle(Object value, String value2, Object value3) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(String value, String value2, Object value3, Object value4) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object value, Object value2) {
        return null;
    }

    public static DynamicObject[] load(String value, String value2, Object value3, Object value4) {
        return null;
    }

    public static DynamicObject[] load(Object[] values, Object value) {
        return null;
    }

    public static DynamicObject[] load(String value, String value2, QFilter[] qFilters, String value3, int value4) {
        return null;
    }

    public static void delete(DynamicObjectType dynamicObjectType, Object[] values) {
    }

    public static DynamicObject loadSingle(Object approveBillId, Object dynamicObjectType) {
        return null;
    }

    public static DynamicObject[] load(String value, String value2, Object[] values, String value3, int value4) {
        return null;
    }
}
