package kd.epm.eb.control.impl.calc;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;

public class ControlLock {

    public LogStats getStats() {
        // GAP: body to write
        return null;
    }

    public void setParameter(IControlParameter parameter) {
        // GAP: body to write
    }

    public IControlParameter getParameter() {
        // GAP: body to write
        return null;
    }
}
