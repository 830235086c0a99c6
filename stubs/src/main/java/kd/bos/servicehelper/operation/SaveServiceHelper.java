/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(Object value) {
        return null;
    }

    public static void update(Object dynamicObjects) {
    }

    public static void save(Object dynamicObjectType, Object value, OperateOption option) {
    }

    public static void save(Object dynamicObjectType, Object[] values) {
    }

    public static void saveOperate(String value, DynamicObject[] records) {
    }
}
