/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.org.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void copy(DynamicObject scheme, DynamicObject scheme_copy, Set ignoreKeys) {
    }

    public static void copy(DynamicObject approveBill, DynamicObject newBill) {
    }
}
