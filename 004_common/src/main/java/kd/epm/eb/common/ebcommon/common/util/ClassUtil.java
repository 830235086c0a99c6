package kd.epm.eb.common.ebcommon.common.util;

import java.util.List;

public class ClassUtil {

    public static List<String> getClazzName(String key, boolean value) {
        // GAP: body to write
        return null;
    }
}
