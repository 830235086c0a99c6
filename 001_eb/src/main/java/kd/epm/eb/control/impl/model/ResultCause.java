package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.face.IControlParam;

public class ResultCause {

    public static Object createFromControlParam(IControlParam iControlParam, boolean beyond) {
        // GAP: body to write
        return null;
    }
}
