package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String key, DynamicObject dynamicObject) {
        // GAP: body to write
        return null;
    }
}
