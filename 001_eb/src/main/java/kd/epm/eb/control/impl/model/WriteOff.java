package kd.epm.eb.control.impl.model;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteOff {

    public static Object of(DynamicObject writeOff) {
        // GAP: body to write
        return null;
    }
}
