package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DimMemberNumberUtil {

    public static String getCodeNumber(IModelCacheHelper modelCacheHelper, String value, DynamicObject parent, boolean value2) {
        // GAP: body to write
        return null;
    }

    public static String doCheck(String number) {
        // GAP: body to write
        return null;
    }
}
