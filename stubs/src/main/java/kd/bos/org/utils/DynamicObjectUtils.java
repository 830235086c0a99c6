/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.org.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    /** Copies the values the object holds into the other object, but those of the keys ignored; its entry rows are
     * copied into new rows (without their ids). */
    public static void copy(DynamicObject scheme, DynamicObject scheme_copy, Set ignoreKeys) {
        for (String key : scheme.keySet()) {
            if (ignoreKeys != null && ignoreKeys.contains(key)) {
                continue;
            }
            Object value = scheme.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = scheme_copy.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew(), Set.of("id"));
                }
            } else {
                scheme_copy.set(key, value);
            }
        }
    }

    public static void copy(DynamicObject approveBill, DynamicObject newBill) {
        copy(approveBill, newBill, null);
    }
}
