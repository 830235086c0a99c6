package kd.epm.eb.formplugin.bgadjust.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class AdjustUtil {

    public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill) {
        // GAP: body to write
    }
}
