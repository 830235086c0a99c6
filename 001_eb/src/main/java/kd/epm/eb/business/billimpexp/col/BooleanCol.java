/*
 * Converts a sheet cell to a Boolean on import; Boolean values pass through as they are, and text
 * must be one of six fixed words.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;

/**
 * Column for a boolean field; "true", "1" and "是" read as true, "false", "0" and "否" as false.
 */
public class BooleanCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        if (val instanceof Boolean) {
            return val;
        }
        val = checkString(val);
        // A blank cell converts to null, not to false.
        if (val == null || ((String) val).isEmpty()) {
            return null;
        }
        String value = ((String) val).trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value) || "是".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value) || "否".equals(value)) {
            return Boolean.FALSE;
        }
        // Any other text is reported through throwError, and null is returned if that call comes
        // back.
        throwError(ResManager.loadKDString("请填写是或否", "BooleanCol_1", "epm-eb-business"));
        return null;
    }
}
