/*
 * Pairs a control parameter with the cause code that explains why a control check went over budget
 * or was allowed to.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;

import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

/**
 * 超预算原因
 */
public class ResultCause implements IResultCause, Serializable {

    private static final long serialVersionUID = 1L;

    private IControlParam controlParam;

    private ControlCauseEnum cause;

    /**
     * Both values are stored as given, nulls included; there are no setters, so a cause is fixed
     * once it is built.
     */
    public ResultCause(IControlParam controlParam, ControlCauseEnum cause) {
        this.controlParam = controlParam;
        this.cause = cause;
    }

    /**
     * A parameter whose setting allows going beyond the budget gives a PERMIT cause, otherwise a
     * BYOND cause.
     */
    public static IResultCause createFromControlParam(IControlParam iControlParam, boolean beyond) {
        // For example, beyond=true gives PERMIT and beyond=false gives BYOND.
        return new ResultCause(iControlParam, beyond ? ControlCauseEnum.PERMIT : ControlCauseEnum.BYOND);
    }

    @Override
    public IControlParam getControlParam() {
        return controlParam;
    }

    @Override
    public ControlCauseEnum getCause() {
        return cause;
    }
}
